package anc.model;

/**
 * The full adaptive ANC status: the mode and its options. A mode-2 report carries only the
 * first option and the flags.
 */
public final class AdaptiveAncStatus {
    public final byte mode;
    public final byte primaryOption;
    public final byte secondaryOption;
    public final byte tertiaryOption;
    public final byte flags;
    /**
     * The sixth value of the full adaptive ANC info the controls report. The status replies the
     * stages parse carry no byte for it, so it stays 0 unless set.
     */
    public byte etCutOff;

    public AdaptiveAncStatus(byte mode, byte primaryOption, byte flags) {
        this(mode, primaryOption, (byte) 0, (byte) 0, flags);
    }

    public AdaptiveAncStatus(byte mode, byte primaryOption, byte secondaryOption,
                             byte tertiaryOption, byte flags) {
        this.mode = mode;
        this.primaryOption = primaryOption;
        this.secondaryOption = secondaryOption;
        this.tertiaryOption = tertiaryOption;
        this.flags = flags;
    }
}
