package app.switches;

import commands.ForgeCommand;
import deviceinfo.DeviceInfoType;
import feature.FeatureHandlerGroup;

/**
 * The earbuds' vendor write of the side tone switch (written for the build; 1 on, 0 off).
 */
public final class SidetoneCommand extends ForgeCommand {
    public SidetoneCommand(FeatureHandlerGroup<?> connection, byte[] value) {
        super(connection, SET, typed(DeviceInfoType.SIDE_TONE_ON_OFF.id, value));
    }
}
