package state;

/**
 * Whether the state query of the current 155x update has been answered (written from its
 * callers); the manager clears it before a new query.
 */
public final class QueryState {
    public static boolean done;

    private QueryState() {
    }
}
