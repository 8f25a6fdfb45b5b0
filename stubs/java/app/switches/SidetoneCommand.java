package app.switches;

import commands.ForgeCommand;
import deviceinfo.DeviceInfoType;
import feature.FeatureHandlerGroup;

/**
 * Stand-in for the earbuds' vendor write of the side tone switch (1 on, 0 off); the value is read back.
 */
public final class SidetoneCommand extends ForgeCommand {
    public SidetoneCommand(FeatureHandlerGroup<?> connection, byte[] value) {
        super(connection, DeviceInfoType.SIDE_TONE_ON_OFF.id, value, DeviceInfoType.SIDE_TONE_ON_OFF);
    }
}
