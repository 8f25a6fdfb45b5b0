/*
 * Sets the adaptive EQ mode with command 0xe03, then reports the requested mode and the reply's
 * role byte to the listener manager.
 */
package anc.stage;

import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.AncManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

public final class SetAdaptiveEqStatus extends CommandStage {

    public final byte getCmd = (byte) 0xfe;
    public final byte value;

    public SetAdaptiveEqStatus(AncManager context, int mode) {
        super(context);
        this.name = "AdvancedStageSetAdaptiveEqStatus";
        this.cmdId = 0xe03;
        this.respType = (byte) 0x5b;
        this.value = (byte) mode;
    }

    @Override
    public final void buildCommand() {

        byte[] payload = new byte[2];
        // Marker 0xfe followed by the mode; the reply must echo the marker at byte 7.
        payload[0] = getCmd;
        payload[1] = value;

        CommandPacket cmdPacket = new CommandPacket((byte) 90, cmdId, payload);
        cmdQueue.offer(cmdPacket);
        sentCmds.put(name, cmdPacket);
    }

    @Override
    public final void parseResponse(int id, byte[] data, byte status, int type) {
        AncLogHelper.logHexBytes("", data, new StringBuilder("resp packet: "), logger, name);
        CommandPacket commandPacket = (CommandPacket) sentCmds.get(name);

        if (id == cmdId) {
            // A reply shorter than 8 bytes can't hold the marker, so it fails with -1.
            if (data.length < 8) {
                respSuccess = false;
                statusCode = -1;
                commandPacket.status = PacketStatus.NotSend;
                return;
            }

            if (data[7] != getCmd) {
                respSuccess = false;
                statusCode = -1;
                commandPacket.status = PacketStatus.NotSend;
                return;
            }

            // Setting statusCode to 0 here makes handleResp report success, although handleResp
            // read its status from byte 6, the same byte used below as the role.
            commandPacket.status = PacketStatus.Success;

            respSuccess = true;
            statusCode = 0;

            byte role   = data[6];
            // The reported mode is the requested one.
            byte status3_5  = value;

            manager.notifyAdaptiveEqStatus(role, status3_5);
        } else {
            respSuccess = false;
            statusCode = -1;
            commandPacket.status = PacketStatus.NotSend;
        }
    }
}
