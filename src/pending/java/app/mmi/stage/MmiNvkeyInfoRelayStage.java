package app.mmi.stage;

import packet2.CommandPacket;
import packet2.PacketStatus;
import lorvevel.listeners.AncLogHelper;
import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import mmi.manager.MmiManager;
import packet.DataPacket;
import bytes.ByteUtil;

import java.io.ByteArrayOutputStream;

/**
 * Relay form of MmiNvkeyInfoStage. The inner command expects 0x0A0D/91, the outer 0x0D01/93, and
 * relay is always true.
 */
public final class MmiNvkeyInfoRelayStage extends BaseMmiStage {
    public final short nvId;
    public final byte[] value;

    {
        expectedRespId = 0x0D01;
        expectedRespType = 93;
        relayRespId = 0x0A0D;
        relayRespType = 91;
        this.relay = true;
    }

    public MmiNvkeyInfoRelayStage(MmiManager mmiManager, short nvId, byte[] value) {
        super(mmiManager);
        this.nvId = nvId;
        this.value = value;

        // Set in the constructor body, which is still before enqueueCommands uses it as the cmdMap
        // key.
        stageName = "MmiStageSetNvkeyInfoRelay";
    }

    @Override
    public final void enqueueCommands() {
        // The id bytes must stay in an order that bytesToShort(pktParams[8], pktParams[7]) reads
        // back to nvId.
        byte[] nvIdBytes = ByteUtil.shortToBytes(nvId);
        ByteArrayOutputStream params = new ByteArrayOutputStream();
        for (int i = 0; i < 2; i++) {
            params.write(nvIdBytes[i]);
        }
        for (byte b : value) {
            params.write(b);
        }
        byte[] paramArray = params.toByteArray();

        CommandPacket cmdSetVal = new CommandPacket(
                (byte) 90,
                relayRespId,
                paramArray
        );

        DataPacket cmdData = wrapCommand(cmdSetVal);
        cmdQueue.offer(cmdData);
        cmdMap.put(stageName, cmdData);
    }

    @Override
    public final void onResponse(int pktType, byte[] pktParams, byte status, int respLength) {
        // A response shorter than 4 bytes throws before the length check.
        AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(pktParams[3], pktParams[2]), logger, stageName);
        AncLogHelper.logHexBytes("", pktParams, new StringBuilder("resp packet: "), logger, stageName);
        CommandPacket cmd = (CommandPacket) cmdMap.get(stageName);
        // Matches the inner id (0x0A0D) and needs 9 bytes because index 8 is read. The status
        // argument is ignored.
        if (pktType == relayRespId && pktParams.length >= 9) {
            short returnNvId = ByteUtil.bytesToShort(pktParams[8], pktParams[7]);
            // A mismatched id fails without a listener call.
            if (nvId != returnNvId) {
                logger.d(stageName, "NV Id does not match. queryNvId=" + nvId + " returnNvId=" + returnNvId);
                this.respSuccess = false;
                statusCode = -1;
                cmd.status = PacketStatus.NotSend;
                return;
            }
            cmd.status = PacketStatus.Success;
            this.respSuccess = true;
            statusCode = 0;
            // relay is true, so the PARTNER id is always reported, along with byte 6 of the reply.
            listeners.notifyPacket(
                    (relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(),
                    pktParams[6],
                    nvId,
                    this.value
            );
        } else {
            this.respSuccess = false;
            statusCode = -1;
            cmd.status = PacketStatus.NotSend;
        }
    }
}
