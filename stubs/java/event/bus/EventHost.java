package event.bus;

/**
 * Stand-in for the GAIA client library's key of an event broadcaster and its listeners (what
 * EventBroadcaster.getHost and ThreadedListener.getHost return, such as a FeatureId): listeners are
 * registered and found under it.
 */
public interface EventHost {
}
