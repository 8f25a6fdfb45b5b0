package listener;

import event.bus.EventHost;
import event.bus.ThreadedListener;
import feature.FeatureId;
import model.ButtonAction;
import model.QtilProperty;

/**
 * Stand-in for the GAIA client library's device information subscriber: a property's value, or the
 * reason it could not be read.
 */
public interface QtilListener extends ThreadedListener {
    void onInfo(QtilProperty property, Object value);

    void onError(QtilProperty property, ButtonAction reason);

    @Override
    default EventHost getHost() {
        return FeatureId.DEVICE_INFORMATION;
    }
}
