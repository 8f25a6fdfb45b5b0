package commands;

import feature.FeatureHandlerGroup;

/**
 * The earbuds' vendor timer action (written for the build): kind 2 starts the timer; the earbuds
 * answer with its status.
 */
public final class DeviceAction extends ForgeCommand {
    public DeviceAction(FeatureHandlerGroup<?> connection, int kind) {
        super(connection, SET, new byte[] { TIMER_CONTROL, 1 });
        if (kind != 2)
            throw new IllegalArgumentException("DeviceAction kind " + kind);
    }
}
