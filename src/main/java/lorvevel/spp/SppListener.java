package lorvevel.spp;

/**
 * What an SPP link reports to LorvevelStateMachine.
 */
public interface SppListener {
    void onSppInitialized();

    void onSppWaitingReady();

    void onSppReadyToReconnect();

    void onSppConnected();

    void onSppDisconnected();

    /**
     * A chunk of bytes as read from the socket; packets may span chunks.
     */
    void onSppDataReceived(byte[] chunk);

    void onSppError();
}
