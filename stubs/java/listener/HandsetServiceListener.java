package listener;

import app.types.TouchMode;
import event.bus.EventHost;
import event.bus.ThreadedListener;
import feature.FeatureId;

/**
 * Stand-in for the GAIA client library's handset service subscriber: the value of a handset service
 * setting (the multipoint type) that the earbuds accepted, or a failure.
 */
public interface HandsetServiceListener extends ThreadedListener {
    void onFeatureValue(FeatureId feature, TouchMode value);

    void onFeatureError();

    @Override
    default EventHost getHost() {
        return FeatureId.HANDSET_SERVICE;
    }
}
