/*
 * Operation holding a GATT handle and a connection priority value, stored without any range check.
 */
package lorvevel.gatt;

import android.bluetooth.BluetoothGatt;

import operation.GattOp;

public final class RequestPriorityOp extends GattOp {
    public final int priority;

    public RequestPriorityOp(BluetoothGatt gatt, int priority) {
        super(3);
        this.gatt = gatt;
        this.priority = priority;
    }
}
