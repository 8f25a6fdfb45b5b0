package app.mmi2;

import app.mmi.MmiManager;
import bytes.ByteUtil;
import lorvevel.listeners.AncLogHelper;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Reads the agent's ANC status (module 5 of 0x0901) for app.mmi.MmiManager, written from its
 * caller and from the same request of the AB1562 manager (app.mmi.command.MmiStageRelayRequest,
 * variant 0): listeners get the last ANC filter and the pass-through ratio (100 when the device
 * sends none).
 */
public final class MmiStageRefresh extends MmiCommand {

    public MmiStageRefresh(MmiManager manager) {
        super(manager);
        name = "MmiStageGetAncStatus";
        commandId = 2305;
        responseId = 91;
    }

    @Override
    public void buildRequest() {
        CommandPacket packet = new CommandPacket((byte) 90, commandId, ByteUtil.shortToBytes((short) 5));
        queue.offer(packet);
        commandMap.put(name, packet);
    }

    @Override
    public void onResponse(int id, byte[] data, byte status, int type) {
        AncLogHelper.logHexBytes("", data, new StringBuilder("MmiStageGetAncStatus resp packet: "), logger, name);
        CommandPacket packet = commandMap.get(name);
        if (status != 0 || data.length < 10 || ByteUtil.bytesToShort(data[7], data[6]) != 5) {
            packet.status = PacketStatus.NotSend;
            resultCode = -1;
            return;
        }
        byte lastAncOnIndex = data[9];
        short ratio = data.length >= 12 ? ByteUtil.bytesToShort(data[11], data[10]) : (short) 100;
        listenerManager.notifyValueWithId(lastAncOnIndex, ratio);
        packet.status = PacketStatus.Success;
        finished = true;
        resultCode = 0;
    }
}
