package lorvevel.gatt;

import android.bluetooth.BluetoothDevice;

import operation.GattOp;

/**
 * Carries the target device and the transport to connect over (BluetoothDevice.TRANSPORT_*).
 */
public final class ConnectOp extends GattOp {
    public final BluetoothDevice device;
    public final int transport;

    public ConnectOp(BluetoothDevice device, int transport) {
        super(3);
        this.device = device;
        this.transport = transport;
    }
}
