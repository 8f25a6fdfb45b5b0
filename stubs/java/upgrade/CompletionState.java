package upgrade;

/**
 * Stand-in for the GAIA client library's ends of a firmware update.
 */
public enum CompletionState {
    COMPLETE,
    ABORTED
}
