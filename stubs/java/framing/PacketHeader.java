package framing;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the GAIA client library's frame header. A frame is 0xFF, the protocol version, the
 * flags, the length of the payload (one byte, or two big-endian bytes when the length-extension
 * flag is set), the vendor (2 bytes), the command (2 bytes) and the payload. GaiaPlugin.transmit
 * writes frames this way, without the checksum flag; the stand-in link and earbuds read and write
 * them with the helpers below.
 */
public final class PacketHeader {
    public static final int SOF = 0xFF;
    public static final int FLAG_CHECKSUM = 0x01;
    public static final int FLAG_LENGTH_EXTENSION = 0x02;

    private PacketHeader() {
    }

    public static int buildValue(boolean checksum, boolean lengthExtension) {
        return (checksum ? FLAG_CHECKSUM : 0) | (lengthExtension ? FLAG_LENGTH_EXTENSION : 0);
    }

    /** One received frame: its protocol version and its vendor, command and payload bytes. */
    public static final class Frame {
        public final int version;
        public final byte[] content;

        Frame(int version, byte[] content) {
            this.version = version;
            this.content = content;
        }
    }

    /** Builds a frame without checksum; the length is extended when the payload needs it. */
    public static byte[] build(int version, byte[] content) {
        int length = content.length - 4;
        boolean extended = length > 255;
        byte[] frame = new byte[content.length + (extended ? 5 : 4)];
        frame[0] = (byte) SOF;
        frame[1] = (byte) version;
        frame[2] = (byte) buildValue(false, extended);
        int offset = 3;
        if (extended)
            frame[offset++] = (byte) (length >> 8);
        frame[offset++] = (byte) length;
        System.arraycopy(content, 0, frame, offset, content.length);
        return frame;
    }

    /**
     * Reads the next frame, skipping bytes before a start of frame. Returns null at the end of the
     * stream.
     */
    public static Frame read(InputStream in) throws IOException {
        while (true) {
            int b = in.read();
            if (b < 0)
                return null;
            if (b != SOF)
                continue;
            int version = in.read();
            int flags = in.read();
            int length = in.read();
            if ((flags & FLAG_LENGTH_EXTENSION) != 0 && length >= 0)
                length = (length << 8) | in.read();
            if (version < 0 || flags < 0 || length < 0)
                return null;
            byte[] content = new byte[length + 4];
            for (int read = 0; read < content.length; ) {
                int count = in.read(content, read, content.length - read);
                if (count < 0)
                    return null;
                read += count;
            }
            return new Frame(version, content);
        }
    }
}
