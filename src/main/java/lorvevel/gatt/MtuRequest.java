/*
 * Operation holding a GATT handle and the MTU value to request, stored as given.
 */
package lorvevel.gatt;

import android.bluetooth.BluetoothGatt;

import operation.GattOp;

public final class MtuRequest extends GattOp {
    public final int mtu;

    public MtuRequest(BluetoothGatt gatt, int mtu) {
        super(3);
        this.gatt = gatt;
        this.mtu = mtu;
    }
}
