package events;

import event.bus.EventAction;
import feature.FeatureListener;

/**
 * Stand-in for the GAIA client library's event of data a vendor feature's device sent: hands the
 * kind of data and its bytes to each subscriber (feature.FeatureListener.onData).
 */
public final class FeatureDataEvent implements EventAction<FeatureListener> {
    public final int kind;
    public final byte[] payload;

    public FeatureDataEvent(int kind, byte[] payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void accept(FeatureListener listener) {
        listener.onData(kind, payload);
    }
}
