package protocol;

/**
 * Stand-in for the earbuds' vendor notifications that subscribers.QtilDataListener hears.
 */
public enum ForgeProperty {
    FORGE_BATTERY_LEVELS_CHANGED,
    FORGE_TIMER_STATUS_CHANGED
}
