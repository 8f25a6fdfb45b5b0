/*
 * Event broadcaster for EqualizerView2 subscribers under the FeatureId.AUDIO_CURATION host.
 */
package app.controller;

import event.bus.EventBroadcaster;
import event.bus.EventHost;
import feature.FeatureId;
import listener.EqualizerView2;
import model.ButtonAction;
import model.ButtonConfig;

public final class AudioCurationFeature extends EventBroadcaster<EqualizerView2> {

    @Override
    public EventHost getHost() {
        return FeatureId.AUDIO_CURATION;
    }

    /**
     * Wraps all three arguments in one ForgeButtonHandler action and dispatches it to this
     * broadcaster's listeners.
     */
    public void send(final int param, final ButtonConfig button, final ButtonAction value) {
        dispatch(new ForgeButtonHandler(param, button, value));
    }
}
