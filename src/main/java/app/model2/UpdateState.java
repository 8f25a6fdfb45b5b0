package app.model2;

/**
 * Latest known version and the earliest time of the next version check.
 */
public final class UpdateState {
    /**
     * This is null until set.
     */
    private String latestVersion;
    /**
     * Milliseconds since the epoch, as from System.currentTimeMillis.
     */
    private long nextCheckTime;

    /** Creates a fresh UpdateState with the next check time set to now. */
    public static UpdateState create() {
        UpdateState updateState = new UpdateState();
        // Starting at the current time makes the first check due at once.
        updateState.nextCheckTime = System.currentTimeMillis();
        return updateState;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public long getNextCheckTime() {
        return nextCheckTime;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public void setNextCheckTime(long nextCheckTime) {
        this.nextCheckTime = nextCheckTime;
    }
}
