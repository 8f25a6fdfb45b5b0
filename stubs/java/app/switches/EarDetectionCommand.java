package app.switches;

import commands.ForgeCommand;
import deviceinfo.DeviceInfoType;
import feature.FeatureHandlerGroup;

/**
 * Stand-in for the earbuds' vendor write of the ear detection switch (0 on, 1 off); the value is read back.
 */
public final class EarDetectionCommand extends ForgeCommand {
    public EarDetectionCommand(FeatureHandlerGroup<?> connection, byte[] value) {
        super(connection, DeviceInfoType.EAR_DETECTION_ON_OFF.id, value, DeviceInfoType.EAR_DETECTION_ON_OFF);
    }
}
