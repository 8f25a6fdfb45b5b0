package fota;

/**
 * Stand-in for the GAIA client library's confirmations that a firmware update asks of the app.
 */
public enum ConfirmationType {
    TRANSFER_COMPLETE(1),
    COMMIT(2),
    IN_PROGRESS(3);

    public final int value;

    ConfirmationType(int value) {
        this.value = value;
    }
}
