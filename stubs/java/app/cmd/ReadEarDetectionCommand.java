package app.cmd;

import commands.ForgeCommand;
import deviceinfo.DeviceInfoType;
import feature.FeatureHandlerGroup;

/**
 * Stand-in for the earbuds' vendor read of the ear detection switch.
 */
public final class ReadEarDetectionCommand extends ForgeCommand {
    public ReadEarDetectionCommand(FeatureHandlerGroup<?> connection) {
        super(connection, DeviceInfoType.EAR_DETECTION_ON_OFF);
    }
}
