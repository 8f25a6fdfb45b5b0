/*
 * Event broadcaster for DebugListener subscribers, identified to the bus by the FeatureId.DEBUG
 * host.
 */
package app.controller;

import event.bus.EventBroadcaster;
import event.bus.EventHost;
import feature.FeatureId;
import listener.DebugListener;

public final class DebugFeature extends EventBroadcaster<DebugListener> {

    @Override
    public EventHost getHost() {
        return FeatureId.DEBUG;
    }
}
