package events;

import event.bus.EventAction;
import feature.FeatureListener;

/**
 * Stand-in for the GAIA client library's event of a status a vendor feature's device sent: hands
 * the kind of status and its bytes to each subscriber (feature.FeatureListener.onStatus).
 */
public final class FeatureStatusEvent implements EventAction<FeatureListener> {
    public final int kind;
    public final byte[] payload;

    public FeatureStatusEvent(int kind, byte[] payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void accept(FeatureListener listener) {
        listener.onStatus(kind, payload);
    }
}
