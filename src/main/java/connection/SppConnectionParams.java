package connection;

import java.util.UUID;

/**
 * Classic SPP (RFCOMM) parameters of a link to one device.
 */
public class SppConnectionParams extends ConnectionParams {

    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public UUID serviceUuid = SPP_UUID;

    public SppConnectionParams(String address) {
        super(ConnectionType.SPP, address, 1024);
    }
}
