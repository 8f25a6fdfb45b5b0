package commands;

import deviceinfo.DeviceInfoType;
import feature.FeatureHandlerGroup;

/**
 * The earbuds' vendor requests by kind (written for the build): 0 reads the button (gesture)
 * config, 1 reads the timer status, 2 stops the timer (the earbuds answer with its status).
 */
public final class DeviceCommand extends ForgeCommand {
    public DeviceCommand(FeatureHandlerGroup<?> connection, int kind) {
        super(connection, kind == 2 ? SET : GET, kind == 2 ? new byte[] { TIMER_CONTROL, 0 }
                : new byte[] { (byte) (kind == 0 ? DeviceInfoType.BUTTON_CONFIG : DeviceInfoType.TIMER_STATUS).id });
        if (kind < 0 || kind > 2)
            throw new IllegalArgumentException("DeviceCommand kind " + kind);
    }
}
