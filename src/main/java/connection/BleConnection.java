package connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import java.util.UUID;

/**
 * GATT parameters of a link to one device.
 */
public class BleConnection extends ConnectionParams {

    /**
     * The transport connectGatt is asked for.
     */
    public enum ConnectionMode {
        AUTO(BluetoothDevice.TRANSPORT_AUTO),
        BR_EDR(BluetoothDevice.TRANSPORT_BREDR),
        LE(BluetoothDevice.TRANSPORT_LE);

        private final int value;

        ConnectionMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public ConnectionMode mode = ConnectionMode.LE;
    /**
     * Requested after connecting when above 0.
     */
    public int priority = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
    /**
     * Requested after connecting in LE mode.
     */
    public int mtu = 512;
    public UUID serviceUuid = ServiceUuids.SERVICE_UUID;
    public UUID txUuid = ServiceUuids.TX_UUID;
    public UUID rxUuid = ServiceUuids.RX_UUID;
    /**
     * Connection retries made so far; the FOTA controls start a link at 0.
     */
    public int retryCount;

    public BleConnection(String address) {
        // Pieces fit the MTU requested below; the state machine lowers this when the device
        // grants a smaller one.
        super(ConnectionType.GATT_LE, address, 509);
    }
}
