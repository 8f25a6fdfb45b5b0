package transport;

/**
 * Stand-in for the GAIA client library's listener that a send can carry (SendOptions.suspendListener),
 * told when the link suspends that send.
 */
public interface SuspendListener {
    void onSuspend();
}
