package config;

import appmode.AppMode;

/**
 * Settings of an update given by the caller: commands in flight in long packet mode, the lowest
 * battery level allowed, how often a stage is retried and how long a response may take.
 */
public final class DualFotaConfig {
    public int transmitInterval = 1;
    public int batteryThreshold = 50;
    public int maxRetries = 3;
    public int packetInterval = 1;
    public int respTimeout = 5000;
    /**
     * How the device runs the update (AppMode) and the start mode the control picked.
     */
    public AppMode appMode = AppMode.Active;
    public int startMode;
    public int flashOption;
}
