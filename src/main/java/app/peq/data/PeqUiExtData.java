package app.peq.data;

/**
 * The extra settings kept beside a PEQ group's UI data. Saving writes reverse, uiEq, mix, ldac
 * and transparency; loading reads the limiter knee, reference frequency and DRE values.
 */
public final class PeqUiExtData {
    public short reverse;
    public short uiEq;
    public short mix;
    public short ldac;
    public short transparency;

    public long kneeHighEndFreq;
    public long kneeLowEndFreq;
    public long refFreq;
    public int dreHpf;
    public int dreThreshold;
}
