package bytes;

/**
 * Checksum of a flash page sent with each write: the sum of its bytes, each read as 0..255. The
 * write steps keep its low byte.
 */
public final class Checksum {
    public int value;

    public void update(byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            value += data[i] & 0xFF;
        }
    }
}
