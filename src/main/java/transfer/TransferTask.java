package transfer;

/**
 * The pause between the transfer commands of an update, as the FOTA control picks it for the
 * update's mode: 200 ms in background and adaptive runs, none in active runs.
 */
public final class TransferTask {
    public static int delayMs;
}
