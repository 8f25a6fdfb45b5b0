package app.peq.data;

import bytes.ByteUtil;

/**
 * One band of a PEQ setting. type 0 and 1 are the two pass filters, 2 a peak, 3 a low shelf,
 * 4 a high shelf; only bands with enable 1 are used. On the device a band is enable, type, then
 * freq, gain, bw and q as four-byte floats, low byte first.
 */
public final class PeqBand {
    public static final int SIZE = 18;

    public final byte enable;
    public final byte type;
    public final float freq;
    public final float gain;
    public final float bw;
    public final float q;
    public final byte[] freqBytes;
    public final byte[] gainBytes;
    public final byte[] bwBytes;
    public final byte[] qBytes;

    /**
     * bw is the bandwidth in Hz; q follows from it as freq / bw.
     */
    public PeqBand(byte type, float freq, float bw, float gain, byte enable) {
        this.type = type;
        this.freq = freq;
        this.bw = bw;
        this.gain = gain;
        this.enable = enable;
        this.q = bw != 0 ? freq / bw : 0;
        this.freqBytes = floatBytes(freq);
        this.gainBytes = floatBytes(gain);
        this.bwBytes = floatBytes(bw);
        this.qBytes = floatBytes(q);
    }

    /**
     * Reads a band from its 18 bytes at offset; q follows from freq and bw again.
     */
    public PeqBand(byte[] data, int offset) {
        this(data[offset + 1], readFloat(data, offset + 2), readFloat(data, offset + 10),
                readFloat(data, offset + 6), data[offset]);
    }

    private static byte[] floatBytes(float value) {
        return ByteUtil.intToBytes(Float.floatToIntBits(value));
    }

    private static float readFloat(byte[] data, int offset) {
        return Float.intBitsToFloat((int) ByteUtil.readUInt32(new byte[]{
                data[offset], data[offset + 1], data[offset + 2], data[offset + 3]}));
    }

    @Override
    public String toString() {
        return "{enable=" + enable + ", type=" + type + ", freq=" + freq + ", gain=" + gain
                + ", bw=" + bw + ", q=" + q + "}";
    }
}
