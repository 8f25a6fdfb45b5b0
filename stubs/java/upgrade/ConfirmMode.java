package upgrade;

/**
 * Stand-in for the GAIA client library's answers to a firmware update's confirmation.
 */
public enum ConfirmMode {
    INTERACTIVE_COMMIT(1),
    CONFIRM(2);

    public final int value;

    ConfirmMode(int value) {
        this.value = value;
    }
}
