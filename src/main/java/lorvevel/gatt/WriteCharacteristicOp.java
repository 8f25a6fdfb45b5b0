/*
 * Operation holding a GATT handle, the characteristic to write and the bytes to send. The array
 * reference is kept as given, so changing that array later changes this operation's data.
 */
package lorvevel.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import operation.GattOp;

public final class WriteCharacteristicOp extends GattOp {
    public final BluetoothGattCharacteristic characteristic;
    public final byte[] data;

    public WriteCharacteristicOp(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                 byte[] data) {
        super(3);
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.data = data;
    }
}
