package app.peq.data;

import bytes.ByteUtil;

/**
 * The coefficients generated for one sampling rate.
 */
public final class StageData {
    public final int sampleRate;
    public final short count;
    public final byte[] coefs;

    public StageData(int sampleRate, short count, byte[] coefs) {
        this.sampleRate = sampleRate;
        this.count = count;
        this.coefs = coefs;
    }

    /**
     * The rate in Hz (four bytes), the coefficient count (two bytes), then the coefficients,
     * each low byte first.
     */
    public byte[] toBytes() {
        byte[] out = new byte[6 + coefs.length];
        System.arraycopy(ByteUtil.intToBytes(sampleRate), 0, out, 0, 4);
        System.arraycopy(ByteUtil.shortToBytes(count), 0, out, 4, 2);
        System.arraycopy(coefs, 0, out, 6, coefs.length);
        return out;
    }
}
