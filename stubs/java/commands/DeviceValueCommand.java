package commands;

import deviceinfo.DeviceInfoType;
import feature.FeatureHandlerGroup;

/**
 * Stand-in for the earbuds' vendor write of a value by kind: kind 2 sets the timer length (2 bytes,
 * seconds, big-endian) and reads the timer status back.
 */
public final class DeviceValueCommand extends ForgeCommand {
    public DeviceValueCommand(FeatureHandlerGroup<?> connection, int kind, byte[] value) {
        super(connection, TIMER_VALUE, value, DeviceInfoType.TIMER_STATUS);
        if (kind != 2)
            throw new IllegalArgumentException("DeviceValueCommand kind " + kind);
    }
}
