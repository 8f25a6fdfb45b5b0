package lorvevel.gatt;

import android.bluetooth.BluetoothDevice;

import operation.GattOp;

/**
 * Carries the target device and a timeout value in milliseconds.
 */
public final class ConnectOp extends GattOp {
    public final BluetoothDevice device;
    public final int timeoutMs;

    public ConnectOp(BluetoothDevice device, int timeoutMs) {
        super(3);
        this.device = device;
        this.timeoutMs = timeoutMs;
    }
}
