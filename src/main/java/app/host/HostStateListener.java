package app.host;

public interface HostStateListener {
    /**
     * Host is connecting with remote device.
     */
    void onHostWaitingConnectable();

    /**
     * Host is initialized and ready to deliver data packet.
     */
    void onHostInitialized();

    /**
     * Host is connected with remote device.
     */
    void onHostConnected();

    /**
     * Host is disconnected from remote device.
     */
    void onHostDisconnected();

    /**
     * Receives error codes, for example 2002 when starting a connection throws.
     */
    void onHostError(int errorCode);
}
