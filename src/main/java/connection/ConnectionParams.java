package connection;

/**
 * What a host needs to open a link to one device.
 */
public abstract class ConnectionParams {

    public final ConnectionType connectionType;
    /**
     * The device's Bluetooth address. A reconnect to the partner earbud replaces it and keeps
     * the old one in previousAddress.
     */
    public String address;
    public String previousAddress;
    /**
     * The other earbud of a pair, when the caller knows it.
     */
    public String relatedDeviceMac;
    /**
     * The largest piece in which the host writes a packet.
     */
    public int maxPacketSize;

    protected ConnectionParams(ConnectionType connectionType, String address, int maxPacketSize) {
        this.connectionType = connectionType;
        this.address = address;
        this.maxPacketSize = maxPacketSize;
    }
}
