/*
 * Event broadcaster for MusicProcessingListener subscribers under the FeatureId.MUSIC_PROCESSING
 * host.
 */
package app.controller;

import app.callback.MultiDispatchListener;
import event.bus.EventBroadcaster;
import event.bus.EventHost;
import feature.FeatureId;
import listener.MusicProcessingListener;
import model.ButtonAction;
import model.MusicProcessingParam;

public final class MusicProcessingFeature extends EventBroadcaster<MusicProcessingListener> {

    @Override
    public EventHost getHost() {
        return FeatureId.MUSIC_PROCESSING;
    }

    /**
     * Dispatches a MultiDispatchListener built from the parameter, the fixed number 11 and the
     * action. The dispatched action holds both arguments, so they reach the listeners together.
     */
    public void queueRequest(final MusicProcessingParam param, final ButtonAction value) {
        dispatch(new MultiDispatchListener(param, 11, value));
    }
}
