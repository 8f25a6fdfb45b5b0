package app.cmd;

import commands.ForgeCommand;
import deviceinfo.DeviceInfoType;
import feature.FeatureHandlerGroup;

/**
 * Stand-in for the earbuds' vendor read of the side tone switch.
 */
public final class ReadSidetoneCommand extends ForgeCommand {
    public ReadSidetoneCommand(FeatureHandlerGroup<?> connection) {
        super(connection, DeviceInfoType.SIDE_TONE_ON_OFF);
    }
}
