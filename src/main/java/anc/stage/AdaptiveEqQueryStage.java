package anc.stage;

import bytes.ByteUtil;
import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.AncManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Reads an adaptive EQ module of the agent through 0x901, the read counterpart of the setters'
 * 0x900: kind 0 the EQ index, kind 1 out-of-ear detection (module 25), kind 2 suspend-update
 * (module 26). No file shows the index module; 209 is chosen after
 * LorvevelNotifyModuleId.NOTIFY_ADAPTIVE_EQ_INDEX. The reply carries the module id at bytes 6-7,
 * the status at byte 8 and the value at byte 9.
 */
public final class AdaptiveEqQueryStage extends CommandStage {

    public final int kind;
    public final short moduleId;

    public AdaptiveEqQueryStage(AncManager context, int kind) {
        super(context);
        this.name = "AdvancedStageGetAdaptiveEq" + kind;
        this.cmdId = 0x901;
        this.respType = (byte) 0x5b;
        this.kind = kind;
        this.moduleId = kind == 1 ? (short) 25 : kind == 2 ? (short) 26 : (short) 209;
    }

    @Override
    public final void buildCommand() {
        byte[] module_id = ByteUtil.shortToBytes(moduleId);

        byte[] payload = new byte[2];
        payload[0] = module_id[0];
        payload[1] = module_id[1];

        CommandPacket commandPacket = new CommandPacket((byte) 90, cmdId, payload);
        cmdQueue.offer(commandPacket);
        sentCmds.put(name, commandPacket);
    }

    @Override
    public final void parseResponse(int type, byte[] data, byte pktLen, int status) {
        AncLogHelper.logHexBytes("", data, new StringBuilder("resp packet: "), logger, name);
        CommandPacket cmdPacket = (CommandPacket) sentCmds.get(name);

        if (type != cmdId || data.length < 10 || data[8] != 0
                || ByteUtil.bytesToShort(data[7], data[6]) != moduleId) {
            respSuccess = false;
            statusCode = -1;
            cmdPacket.status = PacketStatus.NotSend;
            return;
        }

        cmdPacket.status = PacketStatus.Success;
        respSuccess = true;
        statusCode = 0;

        switch (kind) {
            case 1:
                manager.notifyAdaptiveEqOutOfEarDetectionStatus(DeviceRole2.AGENT, data[9]);
                break;
            case 2:
                manager.notifyAdaptiveEqSuspendUpdateStatus(data[8], data[9]);
                break;
            default:
                manager.notifyAdaptiveEqIndex(DeviceRole2.AGENT, data[9]);
                break;
        }
    }
}
