package subscribers;

import feature.FeatureListener;
import model.ButtonAction;
import protocol.ForgeProperty;

/**
 * The subscriber of the earbuds' vendor notifications (written for the build): it hears the status
 * events that app.channel.events.ChannelEventHandler dispatches, battery levels (event 0, the
 * earbuds' notification 16) and timer status (event 1, notification 14), in the layouts of
 * deviceinfo.DeviceInfoType's BATTERY_LEVELS and TIMER_STATUS.
 */
public interface QtilDataListener extends FeatureListener {
    void onUpdate(ForgeProperty info, Object update);

    void onError(ForgeProperty info, ButtonAction reason);

    void onData(ForgeProperty info, byte[] data);

    @Override
    default void onAction(ButtonAction reason) {
    }

    @Override
    default void onData(int kind, byte[] data) {
    }

    @Override
    default void onStatus(int kind, byte[] status) {
        if (kind < ForgeProperty.values().length)
            onData(ForgeProperty.values()[kind], status);
    }
}
