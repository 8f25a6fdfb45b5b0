package packet2;

/**
 * One command of the earbuds' command protocol. On the wire it is the start byte 0x05, the type
 * (0x5A command that wants a response, 0x5B response, 0x5C command without response, 0x5D
 * notification), the length of id plus payload (two bytes, low first), the id (two bytes, low
 * first) and the payload.
 */
public class CommandPacket {

    public static final byte START = 0x05;
    public static final byte TYPE_CMD = 0x5A;
    public static final byte TYPE_CMD_NO_RESP = 0x5C;

    public final byte type;
    public final int id;
    public byte[] payload;
    /**
     * Set by the stage that reads the response.
     */
    public PacketStatus status = PacketStatus.NotSend;
    /**
     * A flash address or other key by which a response is matched to this packet; null when the
     * id alone identifies it.
     */
    public byte[] address;

    /**
     * Set while an update started by a start command runs; its cancel and failures clear it.
     */
    public static boolean active;

    /**
     * A command that wants a response, its payload set later.
     */
    public CommandPacket(int id) {
        this(TYPE_CMD, id, null);
    }

    public CommandPacket(byte type, int id, byte[] payload) {
        this.type = type;
        this.id = id;
        this.payload = payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * Only type 0x5A asks the device for a response.
     */
    public boolean isNeedResp() {
        return type == TYPE_CMD;
    }

    /**
     * The bytes to send. The start byte is 0x05 when channel is 0 (what every caller passes),
     * otherwise the channel value itself.
     */
    public byte[] getRaw(byte channel) {
        int payloadLength = payload == null ? 0 : payload.length;
        int length = payloadLength + 2;
        byte[] raw = new byte[length + 4];
        raw[0] = channel == 0 ? START : channel;
        raw[1] = type;
        raw[2] = (byte) (length & 0xFF);
        raw[3] = (byte) ((length >> 8) & 0xFF);
        raw[4] = (byte) (id & 0xFF);
        raw[5] = (byte) ((id >> 8) & 0xFF);
        if (payloadLength > 0) {
            System.arraycopy(payload, 0, raw, 6, payloadLength);
        }
        return raw;
    }
}
