package app.cmd;

import commands.ForgeCommand;
import deviceinfo.DeviceInfoType;
import feature.FeatureHandlerGroup;

/**
 * Stand-in for the earbuds' vendor write of the button (gesture) config (6 bytes: left then right, double click, triple click, long press); the value is read back.
 */
public final class ConfigWriteCommand extends ForgeCommand {
    public ConfigWriteCommand(FeatureHandlerGroup<?> connection, byte[] value) {
        super(connection, DeviceInfoType.BUTTON_CONFIG.id, value, DeviceInfoType.BUTTON_CONFIG);
    }
}
