package deviceinfo;

import event.bus.EventHost;
import event.bus.ThreadedListener;
import feature.FeatureId;
import model.ButtonAction;

/**
 * Stand-in for the subscriber of the earbuds' vendor data: a value read from the earbuds, or the
 * reason a read failed.
 */
public interface ButtonListener extends ThreadedListener {
    void onDataReceived(DeviceInfoType info, byte[] data);

    void onFailure(ButtonAction reason);

    @Override
    default EventHost getHost() {
        return FeatureId.FORGE;
    }
}
