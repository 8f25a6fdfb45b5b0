package gaia.request;

/**
 * Stand-in for the GAIA client library's GAIA v3 features that a command can be routed to (by the
 * vendor workers' selectChannel): getValue is the feature id, as the stand-in requests use them
 * (basic 0, upgrade 6: RequestManager.BASIC_FEATURE, command.FirmwareRequest.FEATURE).
 */
public enum CommandRequest {
    BASIC(0),
    UPGRADE(6);

    private final int value;

    CommandRequest(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
