/*
 * Event broadcaster for EarbudListener subscribers, identified to the bus by the FeatureId.EARBUD
 * host.
 */
package app.controller;

import event.bus.EventBroadcaster;
import event.bus.EventHost;
import feature.FeatureId;
import listener.EarbudListener;

public final class EarbudFeature extends EventBroadcaster<EarbudListener> {

    @Override
    public EventHost getHost() {
        return FeatureId.EARBUD;
    }
}
