package commands;

import deviceinfo.DeviceInfoType;
import feature.FeatureHandlerGroup;

/**
 * Stand-in for the earbuds' vendor requests by kind: 0 reads the button (gesture) config, 1 reads the
 * timer status, 2 stops the timer and reads its status back.
 */
public final class DeviceCommand extends ForgeCommand {
    public DeviceCommand(FeatureHandlerGroup<?> connection, int kind) {
        super(connection, kind == 2 ? TIMER_CONTROL : kind == 1 ? DeviceInfoType.TIMER_STATUS.id : DeviceInfoType.BUTTON_CONFIG.id,
                kind == 2 ? new byte[] { 0 } : new byte[0],
                kind == 0 ? DeviceInfoType.BUTTON_CONFIG : DeviceInfoType.TIMER_STATUS);
        if (kind < 0 || kind > 2)
            throw new IllegalArgumentException("DeviceCommand kind " + kind);
    }
}
