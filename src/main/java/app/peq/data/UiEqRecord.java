package app.peq.data;

/**
 * One EQ record of the device's PEQ list: the group it belongs to and its category id.
 */
public final class UiEqRecord {
    public int groupIdx;
    public int catId;
}
