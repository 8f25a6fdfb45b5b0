/*
 * Event broadcaster for HandoverListener subscribers, identified to the bus by the
 * FeatureId.HANDOVER host.
 */
package app.controller;

import event.bus.EventBroadcaster;
import event.bus.EventHost;
import feature.FeatureId;
import listener.HandoverListener;

public final class HandoverFeature extends EventBroadcaster<HandoverListener> {

    @Override
    public EventHost getHost() {
        return FeatureId.HANDOVER;
    }
}
