/*
 * Event broadcaster for VoiceUiListener subscribers, identified to the bus by the
 * FeatureId.VOICE_UI host.
 */
package app.controller;

import event.bus.EventBroadcaster;
import event.bus.EventHost;
import feature.FeatureId;
import listener.VoiceUiListener;

public final class VoiceUiFeature extends EventBroadcaster<VoiceUiListener> {

    @Override
    public EventHost getHost() {
        return FeatureId.VOICE_UI;
    }
}
