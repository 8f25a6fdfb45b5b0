package protocol;

/**
 * The earbuds' vendor notifications (written for the build) that subscribers.QtilDataListener
 * hears, in the order of ChannelEventHandler's status events (0, 1).
 */
public enum ForgeProperty {
    FORGE_BATTERY_LEVELS_CHANGED,
    FORGE_TIMER_STATUS_CHANGED
}
