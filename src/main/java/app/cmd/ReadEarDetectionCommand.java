package app.cmd;

import commands.ForgeCommand;
import deviceinfo.DeviceInfoType;
import feature.FeatureHandlerGroup;

/**
 * The earbuds' vendor read of the ear detection switch (written for the build).
 */
public final class ReadEarDetectionCommand extends ForgeCommand {
    public ReadEarDetectionCommand(FeatureHandlerGroup<?> connection) {
        super(connection, DeviceInfoType.EAR_DETECTION_ON_OFF);
    }
}
