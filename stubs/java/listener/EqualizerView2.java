package listener;

import event.bus.EventHost;
import event.bus.ThreadedListener;
import feature.FeatureId;
import model.ButtonConfig;

/**
 * Stand-in for the GAIA client library's audio curation subscriber: a property the earbuds report or
 * accepted, and the end of each audio curation request, by the request's command id.
 */
public interface EqualizerView2 extends ThreadedListener {
    void onPropertyChanged(ButtonConfig property, Object value);

    void onRequestCompleted(int id);

    void onRequestAborted(int id);

    @Override
    default EventHost getHost() {
        return FeatureId.AUDIO_CURATION;
    }
}
