package app.peq.data;

/**
 * The extra settings kept beside a PEQ group's UI data: category id, slot index, sample rate (or a
 * bitmask of rates), band count and gain in hundredths. Loading reads them as 4/4/4/2/4 bytes;
 * saving writes each as 2 bytes.
 */
public final class PeqUiExtData {
    public int categoryId;
    public int index;
    public int sampleRate;
    public short bandCount;
    public int gain;
}
