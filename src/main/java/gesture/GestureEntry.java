package gesture;

/**
 * One key action of the earbuds: the action a gesture triggers. Even gesture ids are the right
 * earbud's keys, odd ids the left earbud's.
 */
public final class GestureEntry {
    public int gestureId;
    public int actionId;

    public GestureEntry() {
    }

    public GestureEntry(int gestureId, int actionId) {
        this.gestureId = gestureId;
        this.actionId = actionId;
    }
}
