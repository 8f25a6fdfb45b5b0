package listener;

import event.bus.EventHost;
import event.bus.ThreadedListener;
import feature.FeatureId;
import model.ButtonAction;

/**
 * Stand-in for the GAIA client library's subscriber of the device's supported features: the reason
 * fetching them failed (FeatureCommand kind 0).
 */
public interface FeaturesListener extends ThreadedListener {
    void onAction(ButtonAction reason);

    @Override
    default EventHost getHost() {
        return FeatureId.FEATURES;
    }
}
