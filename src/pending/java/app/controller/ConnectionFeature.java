/*
 * Event broadcaster for QtilStateListener subscribers, identified to the bus by the
 * FeatureId.CONNECTION host.
 */
package app.controller;

import event.bus.EventBroadcaster;
import event.bus.EventHost;
import feature.FeatureId;
import listener.QtilStateListener;

public final class ConnectionFeature extends EventBroadcaster<QtilStateListener> {

    @Override
    public EventHost getHost() {
        return FeatureId.CONNECTION;
    }
}
