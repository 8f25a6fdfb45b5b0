package packets;

import model.ButtonAction;

/**
 * Stand-in for the GAIA client library's GAIA v3 error: the device refused a command (the first
 * payload byte is its reason). actionName is the name of the ButtonAction it stands for: any
 * refusal is NOT_SUPPORTED, as for the requests (commands.ForgeCommand).
 */
public final class CommandPacket extends ReceivedPacket {
    public final String actionName;

    public CommandPacket(byte[] content) {
        super(content);
        this.actionName = ButtonAction.NOT_SUPPORTED.name();
    }
}
