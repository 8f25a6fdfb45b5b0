package bluetooth;

/**
 * Stand-in for the GAIA client library's callback of one queued frame (GaiaPlugin.PendingSend):
 * acknowledged once the link has taken the frame, cancelled when it is dropped unsent.
 */
public interface SendCallback {
    void onSuspend();
    void onAcknowledged();
    void onCancelled();
}
