package feature;

import event.bus.EventHost;
import event.bus.ThreadedListener;
import model.ButtonAction;

/**
 * Stand-in for the GAIA client library's subscriber of a vendor feature's events, as a feature
 * handler's dispatcher hands them out: what the device sent, by kind (events.FeatureDataEvent,
 * events.FeatureStatusEvent), and the reason a command of the feature failed (FeatureCommand kind 1).
 * The Forge vendor feature's subscribers (deviceinfo.ButtonListener, subscribers.QtilDataListener)
 * extend it.
 */
public interface FeatureListener extends ThreadedListener {
    void onAction(ButtonAction reason);

    void onData(int kind, byte[] data);

    void onStatus(int kind, byte[] status);

    @Override
    default EventHost getHost() {
        return FeatureId.FORGE;
    }
}
