package anc.stage;

import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.AncManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Reads an adaptive EQ value through 0xe03 with the one-byte payload {sub-id}: kind 1 reads the
 * on/off status (sub-id 0xfe, as SetAdaptiveEqStatus sets it), kind 0 the detection level (sub-id
 * 0xfd, as SetEqLevel sets it). No file shows the read form; it is the setters' payload without the
 * value. The reply carries the status at byte 6, the echoed sub-id at byte 7 and the value at byte 8.
 */
public final class AdaptiveEqStatusStage extends CommandStage {

    public final int kind;
    public final byte getCmd;

    public AdaptiveEqStatusStage(AncManager context, int kind) {
        super(context);
        this.name = "AdvancedStageGetAdaptiveEqStatus" + kind;
        this.cmdId = 0xe03;
        this.respType = (byte) 0x5b;
        this.kind = kind;
        this.getCmd = kind == 1 ? (byte) 0xfe : (byte) 0xfd;
    }

    @Override
    public final void buildCommand() {
        byte[] payload = new byte[1];
        payload[0] = getCmd;

        CommandPacket cmdPacket = new CommandPacket((byte) 90, cmdId, payload);
        cmdQueue.offer(cmdPacket);
        sentCmds.put(name, cmdPacket);
    }

    @Override
    public final void parseResponse(int id, byte[] data, byte status, int type) {
        AncLogHelper.logHexBytes("", data, new StringBuilder("resp packet: "), logger, name);
        CommandPacket commandPacket = (CommandPacket) sentCmds.get(name);

        if (id != cmdId || data.length < 9 || data[7] != getCmd) {
            respSuccess = false;
            statusCode = -1;
            commandPacket.status = PacketStatus.NotSend;
            return;
        }

        commandPacket.status = PacketStatus.Success;
        respSuccess = true;
        statusCode = 0;

        if (kind == 1) {
            manager.notifyAdaptiveEqStatus(data[6], data[8]);
        } else {
            manager.notifyAdaptiveEqDetectionStatus(data[6], data[8]);
        }
    }
}
