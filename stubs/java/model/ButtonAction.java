package model;

/**
 * Stand-in for the GAIA client library's reason a send ended without a response, as GaiaPlugin
 * reports it to onSendResult.
 */
public enum ButtonAction {
    TIMED_OUT,
    SENDING_FAILED
}
