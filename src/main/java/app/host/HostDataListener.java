package app.host;

/**
 * Receives packets parsed by the host, and timeouts of scheduled items sent earlier.
 */
public interface HostDataListener {
    /**
     * @param packet raw packet data
     * @return <code>true</code> if data packet is handled.
     */
    boolean onHostPacketReceived(byte[] packet);

    void onHostScheduleTimeout(TxScheduler.TxData txData);
}
