package commands;

import deviceinfo.DeviceInfoType;
import feature.FeatureHandlerGroup;

/**
 * Stand-in for the earbuds' vendor timer action: kind 2 starts the timer and reads its status back.
 */
public final class DeviceAction extends ForgeCommand {
    public DeviceAction(FeatureHandlerGroup<?> connection, int kind) {
        super(connection, TIMER_CONTROL, new byte[] { 1 }, DeviceInfoType.TIMER_STATUS);
        if (kind != 2)
            throw new IllegalArgumentException("DeviceAction kind " + kind);
    }
}
