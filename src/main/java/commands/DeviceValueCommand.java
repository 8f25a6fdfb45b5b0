package commands;

import feature.FeatureHandlerGroup;

/**
 * The earbuds' vendor write of a value by kind (written for the build): kind 2 sets the timer
 * length (2 bytes, seconds, big-endian); the earbuds answer with the timer status.
 */
public final class DeviceValueCommand extends ForgeCommand {
    public DeviceValueCommand(FeatureHandlerGroup<?> connection, int kind, byte[] value) {
        super(connection, SET, typed(TIMER_VALUE, value));
        if (kind != 2)
            throw new IllegalArgumentException("DeviceValueCommand kind " + kind);
    }
}
