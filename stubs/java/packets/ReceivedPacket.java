package packets;

import gaia.plugin.Packet;

import java.util.Arrays;
import java.util.Objects;

/**
 * Stand-in for the GAIA client library's base of the GAIA v3 packets a feature handler receives:
 * vendor and command word (feature, type: 1 notification, 2 response, 3 error, command id) and
 * payload, read from the bytes the link hands over. The id leaves the type out, so an answer has
 * the id of the ActionRequest it answers.
 */
public abstract class ReceivedPacket extends Packet {
    public final int command;
    public final byte[] payload;

    ReceivedPacket(byte[] content) {
        super(((content[0] & 0xFF) << 8) | (content[1] & 0xFF));
        this.command = ((content[2] & 0xFF) << 8) | (content[3] & 0xFF);
        this.payload = Arrays.copyOfRange(content, 4, content.length);
    }

    /** The type of the GAIA v3 command word in the bytes. */
    public static int typeOf(byte[] content) {
        return ((((content[2] & 0xFF) << 8) | (content[3] & 0xFF)) >> 7) & 0x03;
    }

    @Override
    public int getCommand() {
        return command;
    }

    @Override
    public byte[] getPayload() {
        return payload;
    }

    @Override
    public int getId() {
        return Objects.hash(vendor, command & ~0x0180);
    }
}
