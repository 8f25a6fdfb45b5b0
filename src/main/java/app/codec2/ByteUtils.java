package app.codec2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Byte helpers of the GAIA packets and the firmware images (written for the build: the first
 * commit imports app.codec2.ByteUtils but holds no file of it). Multi-byte values are big-endian;
 * the readers take (offset, value when the offset is past the end, data).
 */
public final class ByteUtils {

    /** CRC-32 table, most significant bit first (polynomial 0x04C11DB7). */
    public static final int[] CRC32_TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int c = i << 24;
            for (int bit = 0; bit < 8; bit++)
                c = (c & 0x80000000) != 0 ? (c << 1) ^ 0x04C11DB7 : c << 1;
            CRC32_TABLE[i] = c;
        }
    }

    private ByteUtils() {
    }

    public static int getUint16(int offset, byte[] data) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public static int readValue(int offset, int defaultValue, byte[] data) {
        return offset < data.length ? data[offset] & 0xFF : defaultValue;
    }

    public static int readUnsigned(int offset, int defaultValue, byte[] data) {
        return readValue(offset, defaultValue, data);
    }

    public static byte[] subArray(int offset, int length, byte[] data) {
        byte[] result = new byte[Math.max(0, length)];
        System.arraycopy(data, offset, result, 0, result.length);
        return result;
    }

    public static void writeByte(int value, int offset, byte[] data) {
        data[offset] = (byte) value;
    }

    public static void writeShort(int value, int offset, byte[] data) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    public static String intToHex(int value) {
        return String.format("0x%04X", value);
    }

    public static String describe(int value) {
        return intToHex(value);
    }

    public static String bytesToString(byte[] data) {
        if (data == null)
            return "null";
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < data.length; i++) {
            if (i > 0)
                builder.append(' ');
            builder.append(String.format("%02X", data[i] & 0xFF));
        }
        return builder.append(']').toString();
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
