/*
 * Event broadcaster for EarbudFitListener subscribers, identified to the bus by the
 * FeatureId.EARBUD_FIT host.
 */
package app.controller;

import event.bus.EventBroadcaster;
import event.bus.EventHost;
import feature.FeatureId;
import listener.EarbudFitListener;

public final class EarbudFitFeature extends EventBroadcaster<EarbudFitListener> {

    @Override
    public EventHost getHost() {
        return FeatureId.EARBUD_FIT;
    }
}
