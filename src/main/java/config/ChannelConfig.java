package config;

/**
 * Settings of a 155x update (written from its callers): the data channel, how long a response
 * may take and how often a command is sent again, the lowest battery level allowed and the pause
 * before a retry.
 */
public final class ChannelConfig {
    public int channel;
    public int timeout = 5000;
    public int retryCount = 3;
    public int threshold = 50;
    public int delayMs;
}
