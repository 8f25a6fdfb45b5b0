package anc.stage;

import java.util.Collection;

import bytes.ByteUtil;
import lorvevel.listeners.AncCallback;
import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.AncManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Reads the adaptive EQ detection runtime status through 0x901. No file shows its module; 210 is
 * chosen after LorvevelNotifyModuleId.NOTIFY_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS. The status
 * (byte 8) and value (byte 9) go to each ANC listener's onNotifyReceived, which ListenerManager has
 * no notifier for.
 */
public final class AdaptiveEqRuntimeStage extends CommandStage {

    public final int kind;
    public final short moduleId;

    public AdaptiveEqRuntimeStage(AncManager context, int kind) {
        super(context);
        this.name = "AdvancedStageGetAdaptiveEqRuntimeStatus";
        this.cmdId = 0x901;
        this.respType = (byte) 0x5b;
        this.kind = kind;
        this.moduleId = 210;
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

        if (type != cmdId || data.length < 10
                || ByteUtil.bytesToShort(data[7], data[6]) != moduleId) {
            respSuccess = false;
            statusCode = -1;
            cmdPacket.status = PacketStatus.NotSend;
            return;
        }

        // A non-zero status at byte 8 is passed on, and the listener reports the failure.
        cmdPacket.status = PacketStatus.Success;
        for (AncCallback ancCallback : (Collection<AncCallback>) manager.listeners.values()) {
            if (ancCallback != null) {
                ancCallback.onNotifyReceived(data[8], data[9]);
            }
        }
    }
}
