package device;

/**
 * Stand-in for the GAIA client library's device of a link, as listener.QtilStateListener hears it.
 */
public final class QtilDevice {
}
