package app.image;

import java.util.Arrays;

import app.network.ObjectBridge;
import firmware.image.CodeImageHeader;

/**
 * Code image helpers of sytevo.FirmwareFile (written for the build: the first commit calls them as
 * app.image.ImageUtils but holds no file of it).
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /** The header at the reader's position, with its comment records. */
    public static CodeImageHeader readCodeHeader(ObjectBridge reader) throws Exception {
        return CodeImageHeader.read(reader, true);
    }

    /**
     * The leading image of data: its header, the header's comment records and the image itself
     * (size + offset + length bytes).
     */
    public static byte[] extractImage(byte[] data) throws Exception {
        CodeImageHeader header = CodeImageHeader.read(new ObjectBridge(7, new java.io.ByteArrayInputStream(data)), true);
        int end = header.size + header.offset + header.length;
        if (end < 0 || end > data.length) {
            throw new Exception("image length error");
        }
        return Arrays.copyOf(data, end);
    }
}
