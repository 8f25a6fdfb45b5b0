/*
 * Event broadcaster for VoiceProcessingListener subscribers, identified to the bus by the
 * FeatureId.VOICE_PROCESSING host.
 */
package app.controller;

import event.bus.EventBroadcaster;
import event.bus.EventHost;
import feature.FeatureId;
import listener.VoiceProcessingListener;

public final class VoiceProcessingFeature extends EventBroadcaster<VoiceProcessingListener> {

    @Override
    public EventHost getHost() {
        return FeatureId.VOICE_PROCESSING;
    }
}
