package bytes;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte helpers of the device protocol. Multi-byte values on the wire are little-endian; the
 * two-byte readers take the high byte first, as their callers pass them. GAIA frames (the helpers
 * that take an offset) are big-endian.
 */
public final class ByteUtil {

    /** CRC-32 table, most significant bit first (polynomial 0x04C11DB7), of the firmware updater. */
    public static final int[] CRC32_TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int c = i << 24;
            for (int bit = 0; bit < 8; bit++)
                c = (c & 0x80000000) != 0 ? (c << 1) ^ 0x04C11DB7 : c << 1;
            CRC32_TABLE[i] = c;
        }
    }


    private ByteUtil() {
    }

    /**
     * Signed 16-bit value of two bytes.
     */
    public static short bytesToShort(byte high, byte low) {
        return (short) (((high & 0xFF) << 8) | (low & 0xFF));
    }

    /**
     * Unsigned 16-bit value of two bytes.
     */
    public static int bytesToU16(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /**
     * Two bytes, low first.
     */
    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF)};
    }

    /**
     * Four bytes, low first.
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF),
                (byte) ((value >> 16) & 0xFF), (byte) ((value >> 24) & 0xFF)};
    }

    /**
     * Unsigned 32-bit value of the first four bytes, low first.
     */
    public static long readUInt32(byte[] data) {
        return (data[0] & 0xFFL) | ((data[1] & 0xFFL) << 8) | ((data[2] & 0xFFL) << 16)
                | ((data[3] & 0xFFL) << 24);
    }

    /**
     * Two upper-case hex digits.
     */
    public static String byteToHex(byte value) {
        return String.format("%02X", value & 0xFF);
    }

    /**
     * The prefix followed by each byte as two hex digits, separated by spaces; "" for null.
     */
    public static String toHexString(String prefix, byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(prefix);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(byteToHex(data[i]));
        }
        return sb.toString();
    }

    /**
     * Text of a hex string without separators, two digits per character.
     */
    public static String hexToAscii(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    /**
     * The bytes as UTF-8 text.
     */
    public static String bytesToString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * The id of a command packet (bytes 4 and 5, low first).
     */
    public static int readRespId(byte[] packet) {
        return bytesToU16(packet[5], packet[4]);
    }

    /**
     * The status byte of a response: byte 8 for the module status ids 0x0900 and 0x0901, byte 6
     * for every other id.
     */
    public static byte readStatus(int id, byte[] packet) {
        return (id == 0x0900 || id == 0x0901) ? packet[8] : packet[6];
    }

    /**
     * GAIA frames: the value's low byte at offset.
     */
    public static void writeByte(int value, int offset, byte[] buffer) {
        buffer[offset] = (byte) value;
    }

    /**
     * GAIA frames: the value's low two bytes at offset, high byte first (big-endian).
     */
    public static void writeShort(int value, int offset, byte[] buffer) {
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
    }

    /**
     * GAIA frames: unsigned 16-bit value at offset, high byte first (big-endian).
     */
    public static int getUint16(int offset, byte[] data) {
        return bytesToU16(data[offset], data[offset + 1]);
    }

    /**
     * Unsigned byte at offset; fallback when data doesn't reach offset.
     */
    public static int readUnsigned(int offset, int fallback, byte[] data) {
        return data != null && offset >= 0 && offset < data.length ? data[offset] & 0xFF : fallback;
    }

    /**
     * Unsigned byte at offset; fallback when data doesn't reach offset.
     */
    public static int readValue(int offset, int fallback, byte[] data) {
        return readUnsigned(offset, fallback, data);
    }

    /**
     * length bytes of data from offset; an empty array when length is not positive.
     */
    public static byte[] subArray(int offset, int length, byte[] data) {
        return length > 0 ? Arrays.copyOfRange(data, offset, offset + length) : new byte[0];
    }

    /**
     * The value as "0x" and at least four upper-case hex digits, as GAIA vendors and commands are
     * written.
     */
    public static String intToHex(int value) {
        return String.format("0x%04X", value);
    }

    /**
     * A GAIA vendor or command for the log.
     */
    public static String describe(int value) {
        return intToHex(value);
    }

    /**
     * An update state of two bytes, low first, as four hex digits: {0x11, 0x02} is "0211".
     */
    public static String formatState(byte[] state) {
        return String.format("%04X", bytesToU16(state[1], state[0]));
    }

    public static byte highByte(short value) {
        return (byte) ((value >> 8) & 0xFF);
    }

    public static byte lowByte(int value) {
        return (byte) (value & 0xFF);
    }

    /**
     * CRC-16 with polynomial 0x1021, starting at 0xFFFF (CCITT).
     */
    public static short crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return (short) crc;
    }

    /**
     * Signed 32-bit value of the four bytes at offset, low first.
     */
    public static int readInt32(int offset, byte[] data) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    /**
     * Signed 16-bit value of the two bytes at offset, low first.
     */
    public static short readInt16(int offset, byte[] data) {
        return (short) ((data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8));
    }
}
