package app.peq.types;

/**
 * Sampling rates a PEQ setting is made for. The order is the bit order of a rate mask: bit i of
 * the mask stands for valueOf(i).
 */
public enum SampleRate {
    R8(8000),
    R16(16000),
    R24(24000),
    R32(32000),
    R441(44100),
    R48(48000),
    R50(50000),
    R882(88200),
    R96(96000),
    R192(192000);

    private final int sampleRateValue;

    SampleRate(int sampleRateValue) {
        this.sampleRateValue = sampleRateValue;
    }

    /**
     * The rate in Hz.
     */
    public int getSampleRateValue() {
        return sampleRateValue;
    }

    /**
     * The rate at a bit index of a rate mask.
     */
    public static SampleRate valueOf(int index) {
        return values()[index];
    }
}
