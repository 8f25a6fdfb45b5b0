package listener;

import event.bus.EventHost;
import event.bus.ThreadedListener;
import feature.FeatureId;
import model.MusicProcessingParam;

/**
 * Stand-in for the GAIA client library's music processing (equalizer) subscriber.
 */
public interface MusicProcessingListener extends ThreadedListener {
    void onParamChanged(MusicProcessingParam param);

    void onError();

    @Override
    default EventHost getHost() {
        return FeatureId.MUSIC_PROCESSING;
    }
}
