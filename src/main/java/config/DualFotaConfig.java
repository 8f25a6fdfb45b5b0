package config;

/**
 * Settings of an update given by the caller: commands in flight in long packet mode, the lowest
 * battery level allowed, and how often a stage is retried.
 */
public final class DualFotaConfig {
    public int transmitInterval = 1;
    public int batteryThreshold = 50;
    public int maxRetries = 3;
}
