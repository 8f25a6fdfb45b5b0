package fota;

/**
 * What an update manager reports about the connected devices while it queries and runs stages.
 */
public interface FotaAgentListener {
    /**
     * The text of a device's version answer, by role id.
     */
    void onAgentAddressReceived(byte role, String text);

    void onAgentChannelReceived(boolean isRightSide);

    void onBatteryReceived();

    void onStateQueried();

    void onStatusChanged();

    void onStagesCompleted();

    void onTransmitIntervalChanged();

    void onErrorMessage();
}
