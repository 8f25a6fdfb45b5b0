package anc.stage;

import bytes.ByteUtil;
import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.AncManager;
import packet.DataPacket;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Reads the partner's adaptive EQ index via relay: outer 0xd01/0x5d wrapping AdaptiveEqQueryStage's
 * inner 0x901/0x5b read of module 209 (chosen, see there).
 */
public final class PartnerAdaptiveEqInfoStage extends CommandStage {

    public final short moduleId;

    public PartnerAdaptiveEqInfoStage(AncManager context) {
        super(context);
        this.moduleId = 209;
        this.name = "AdvancedStageGetAdaptiveEqIndexRelay";
        this.cmdId = 0xd01;
        this.respType = (byte) 0x5d;

        this.relayCmdId = 0x901;
        this.relayRespType = (byte) 0x5b;
        this.relayMode = true;
    }

    @Override
    public final void buildCommand() {
        byte[] module_id = ByteUtil.shortToBytes(moduleId);

        byte[] payload = new byte[2];
        payload[0] = module_id[0];
        payload[1] = module_id[1];

        CommandPacket commandPacket = new CommandPacket((byte) 90, 0x901, payload);
        DataPacket dataPacket = newResultPacket(commandPacket);

        cmdQueue.offer(dataPacket);
        sentCmds.put(name, dataPacket);
    }

    @Override
    public final void parseResponse(int type, byte[] data, byte pktLen, int status) {
        AncLogHelper.logHexBytes("", data, new StringBuilder("resp packet: "), logger, name);
        CommandPacket cmdPacket = (CommandPacket) sentCmds.get(name);

        // data is already the inner packet, so the offsets match AdaptiveEqQueryStage.
        if (type != 0x901 || data.length < 10 || data[8] != 0
                || ByteUtil.bytesToShort(data[7], data[6]) != moduleId) {
            respSuccess = false;
            statusCode = -1;
            cmdPacket.status = PacketStatus.NotSend;
            return;
        }

        cmdPacket.status = PacketStatus.Success;
        respSuccess = true;
        statusCode = 0;

        manager.notifyAdaptiveEqIndex(DeviceRole2.PARTNER, data[9]);
    }
}
