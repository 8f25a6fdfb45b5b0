package subscribers;

import event.bus.EventHost;
import event.bus.ThreadedListener;
import feature.FeatureId;
import model.ButtonAction;
import protocol.ForgeProperty;

/**
 * Stand-in for the subscriber of the earbuds' vendor notifications. The stand-in earbuds speak GAIA
 * v3 through requests and send no notifications, so nothing calls these yet.
 */
public interface QtilDataListener extends ThreadedListener {
    void onUpdate(ForgeProperty info, Object update);

    void onError(ForgeProperty info, ButtonAction reason);

    void onData(ForgeProperty info, byte[] data);

    @Override
    default EventHost getHost() {
        return FeatureId.FORGE;
    }
}
