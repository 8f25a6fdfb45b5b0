package app.switches;

import commands.ForgeCommand;
import deviceinfo.DeviceInfoType;
import feature.FeatureHandlerGroup;

/**
 * The earbuds' vendor write of the ear detection switch (written for the build; 0 on, 1 off).
 */
public final class EarDetectionCommand extends ForgeCommand {
    public EarDetectionCommand(FeatureHandlerGroup<?> connection, byte[] value) {
        super(connection, SET, typed(DeviceInfoType.EAR_DETECTION_ON_OFF.id, value));
    }
}
