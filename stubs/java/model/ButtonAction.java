package model;

/**
 * Stand-in for the GAIA client library's reason a send ended without a response, as GaiaPlugin
 * reports it to onSendResult, or a request failed: NOT_SUPPORTED when the device refused it.
 */
public enum ButtonAction {
    TIMED_OUT,
    SENDING_FAILED,
    NOT_SUPPORTED
}
