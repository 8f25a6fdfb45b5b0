/*
 * Event broadcaster for BluetoothListener subscribers, identified to the bus by the
 * FeatureId.BLUETOOTH host.
 */
package app.controller;

import event.bus.EventBroadcaster;
import event.bus.EventHost;
import feature.FeatureId;
import listener.BluetoothListener;

public final class BluetoothFeature extends EventBroadcaster<BluetoothListener> {

    @Override
    public EventHost getHost() {
        return FeatureId.BLUETOOTH;
    }
}
