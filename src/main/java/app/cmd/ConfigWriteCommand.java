package app.cmd;

import commands.ForgeCommand;
import deviceinfo.DeviceInfoType;
import feature.FeatureHandlerGroup;

/**
 * The earbuds' vendor write of the button (gesture) config (written for the build; 6 bytes: left then right, double click, triple click, long press).
 */
public final class ConfigWriteCommand extends ForgeCommand {
    public ConfigWriteCommand(FeatureHandlerGroup<?> connection, byte[] value) {
        super(connection, SET, typed(DeviceInfoType.BUTTON_CONFIG.id, value));
    }
}
