package app.cmd;

import commands.ForgeCommand;
import deviceinfo.DeviceInfoType;
import feature.FeatureHandlerGroup;

/**
 * The earbuds' vendor read of the side tone switch (written for the build).
 */
public final class ReadSidetoneCommand extends ForgeCommand {
    public ReadSidetoneCommand(FeatureHandlerGroup<?> connection) {
        super(connection, DeviceInfoType.SIDE_TONE_ON_OFF);
    }
}
