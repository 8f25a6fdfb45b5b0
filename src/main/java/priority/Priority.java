package priority;

/**
 * How urgently TxScheduler sends an item: High and Middle wait for their release or a timeout,
 * Low goes out and is released at once.
 */
public enum Priority {
    High,
    Middle,
    Low,
}
