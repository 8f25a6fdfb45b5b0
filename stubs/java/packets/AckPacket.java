package packets;

/**
 * Stand-in for the GAIA client library's GAIA v3 response without data: the device did what a
 * command asked.
 */
public final class AckPacket extends ReceivedPacket {
    public AckPacket(byte[] content) {
        super(content);
    }
}
