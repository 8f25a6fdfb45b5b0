package packets;

/**
 * Stand-in for the GAIA client library's GAIA v3 notification, or response with data: channel
 * names the notification or command (its id, code), payload is the data.
 */
public final class DataPacket extends ReceivedPacket {
    public final Channel channel;

    public DataPacket(byte[] content) {
        super(content);
        this.channel = new Channel(command & 0x7F);
    }

    public static final class Channel {
        public final int code;

        Channel(int code) {
            this.code = code;
        }
    }
}
