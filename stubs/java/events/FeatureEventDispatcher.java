package events;

import event.bus.EventBroadcaster;
import event.bus.EventHost;
import feature.FeatureId;
import feature.FeatureListener;

/**
 * Stand-in for the GAIA client library's broadcaster of a vendor feature's events: a feature
 * handler dispatches what the device sent through it to the feature.FeatureListener subscribers,
 * while it is registered with the publication manager (GaiaClient.getInstance().register).
 */
public final class FeatureEventDispatcher extends EventBroadcaster<FeatureListener> {
    @Override
    public EventHost getHost() {
        return FeatureId.FORGE;
    }
}
