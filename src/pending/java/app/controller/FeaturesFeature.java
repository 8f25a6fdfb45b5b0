/*
 * Event broadcaster for FeaturesListener subscribers, identified to the bus by the
 * FeatureId.FEATURES host.
 */
package app.controller;

import event.bus.EventBroadcaster;
import event.bus.EventHost;
import feature.FeatureId;
import listener.FeaturesListener;

public final class FeaturesFeature extends EventBroadcaster<FeaturesListener> {

    @Override
    public EventHost getHost() {
        return FeatureId.FEATURES;
    }
}
