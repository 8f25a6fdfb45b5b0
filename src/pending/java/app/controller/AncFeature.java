/*
 * Event broadcaster for AncListener subscribers, identified to the bus by the FeatureId.ANC host.
 */
package app.controller;

import event.bus.EventBroadcaster;
import event.bus.EventHost;
import feature.FeatureId;
import listener.AncListener;

public final class AncFeature extends EventBroadcaster<AncListener> {

    @Override
    public EventHost getHost() {
        return FeatureId.ANC;
    }
}
