package deviceinfo;

import feature.FeatureListener;
import model.ButtonAction;

import java.util.Arrays;

/**
 * The subscriber of the earbuds' vendor data (written for the build): a value read or written
 * (onDataReceived), or the reason a command of the vendor feature failed (onFailure). It hears the
 * events that app.channel.events.ChannelEventHandler dispatches: the answers to GET and SET
 * (commands.ForgeCommand; data events 1 and 2) carry the value's type byte, then the value.
 */
public interface ButtonListener extends FeatureListener {
    void onDataReceived(DeviceInfoType info, byte[] data);

    void onFailure(ButtonAction reason);

    @Override
    default void onAction(ButtonAction reason) {
        onFailure(reason);
    }

    @Override
    default void onData(int kind, byte[] data) {
        DeviceInfoType type = (kind == 1 || kind == 2) && data.length > 0 ? DeviceInfoType.of(data[0]) : null;
        if (type != null)
            onDataReceived(type, Arrays.copyOfRange(data, 1, data.length));
    }

    @Override
    default void onStatus(int kind, byte[] status) {
    }
}
