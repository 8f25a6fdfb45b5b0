package connection;

import java.util.UUID;

/**
 * GATT UUIDs of the earbuds' command channel, and the descriptor that turns notifications on.
 */
public final class ServiceUuids {

    private ServiceUuids() {
    }

    public static final UUID SERVICE_UUID = UUID.fromString("4157a00a-d129-aeb5-859b-d547e30ffcb1");
    /**
     * The characteristic the app writes commands to.
     */
    public static final UUID TX_UUID = UUID.fromString("4157b511-d129-aeb5-859b-d547e30ffcb1");
    /**
     * The characteristic the earbuds notify responses on.
     */
    public static final UUID RX_UUID = UUID.fromString("4157b512-d129-aeb5-859b-d547e30ffcb1");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
