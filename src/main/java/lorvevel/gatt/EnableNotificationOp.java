/*
 * Operation holding a GATT handle and a characteristic. enable is always true because the only
 * constructor fixes it. gatt goes into the field inherited from GattOp.
 */
package lorvevel.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import operation.GattOp;

public final class EnableNotificationOp extends GattOp {
    public final BluetoothGattCharacteristic characteristic;
    public final boolean enable;

    public EnableNotificationOp(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super(3);
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.enable = true;
    }
}
