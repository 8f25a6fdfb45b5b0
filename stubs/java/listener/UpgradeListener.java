package listener;

import event.bus.EventHost;
import event.bus.ThreadedListener;
import feature.FeatureId;
import fota.FirmwareError;
import fota.TransferProgress;

/**
 * Stand-in for the GAIA client library's firmware update subscriber.
 */
public interface UpgradeListener extends ThreadedListener {
    void onProgress(TransferProgress progress);

    void onError(FirmwareError error);

    void onAborted();

    @Override
    default EventHost getHost() {
        return FeatureId.UPGRADE;
    }
}
