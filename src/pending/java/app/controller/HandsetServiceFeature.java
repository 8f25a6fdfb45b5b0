/*
 * Event broadcaster for HandsetServiceListener subscribers, identified to the bus by the
 * FeatureId.HANDSET_SERVICE host.
 */
package app.controller;

import event.bus.EventBroadcaster;
import event.bus.EventHost;
import feature.FeatureId;
import listener.HandsetServiceListener;

public final class HandsetServiceFeature extends EventBroadcaster<HandsetServiceListener> {

    @Override
    public EventHost getHost() {
        return FeatureId.HANDSET_SERVICE;
    }
}
