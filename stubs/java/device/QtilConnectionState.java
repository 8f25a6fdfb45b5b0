package device;

/**
 * Stand-in for the GAIA client library's connection errors, as listener.QtilStateListener hears them.
 */
public enum QtilConnectionState {
    RECONNECTION_TIME_OUT
}
