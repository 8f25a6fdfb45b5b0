package anc.stage;

import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.AncManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Sends the adaptive EQ detection level through 0xe03 with the payload {0xfd, level}. Written from
 * LorvevelDeviceControlImpl2's caller: no file shows this sub-id, so 0xfd is chosen beside
 * SetAdaptiveEqStatus's 0xfe on the same id.
 */
public final class SetEqLevel extends CommandStage {

    public final byte getCmd = (byte) 0xfd;
    public final byte value;

    public SetEqLevel(AncManager context, int level) {
        super(context);
        this.name = "AdvancedStageSetEqLevel";
        this.cmdId = 0xe03;
        this.respType = (byte) 0x5b;
        this.value = (byte) level;
    }

    @Override
    public final void buildCommand() {
        byte[] payload = new byte[2];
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

        // Byte 7 must echo the sub-id; byte 6 is the status.
        if (id != cmdId || data.length < 8 || data[7] != getCmd) {
            respSuccess = false;
            statusCode = -1;
            commandPacket.status = PacketStatus.NotSend;
            return;
        }

        commandPacket.status = PacketStatus.Success;
        respSuccess = true;
        statusCode = 0;

        // The status comes from byte 6, and the level reported is the requested one.
        manager.notifyAdaptiveEqDetectionStatus(data[6], value);
    }
}
