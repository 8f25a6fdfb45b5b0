/*
 * Event broadcaster for QtilListener subscribers under the FeatureId.DEVICE_INFORMATION host. It
 * offers two queue methods, and each packs its arguments into a callback action before dispatching
 * it.
 */
package app.controller;

import app.callback.MultiDispatchListener;
import event.bus.EventBroadcaster;
import event.bus.EventHost;
import feature.FeatureId;
import listener.QtilListener;
import ui.callback.DispatchingCallback;
import model.ButtonAction;
import protocol.QtilProperty;

public final class DeviceInformationFeature extends EventBroadcaster<QtilListener> {

    @Override
    public EventHost getHost() {
        return FeatureId.DEVICE_INFORMATION;
    }

    /**
     * Dispatches a MultiDispatchListener built from the property, the fixed number 8 and the
     * action.
     */
    public void queueRequest(final QtilProperty param, final ButtonAction value) {
        dispatch(new MultiDispatchListener(param, 8, value));
    }

    /**
     * Dispatches a DispatchingCallback built from the property, the fixed number 9 and the value.
     */
    public void queueValue(final QtilProperty param, final Object value) {
        dispatch(new DispatchingCallback(param, 9, value));
    }
}
