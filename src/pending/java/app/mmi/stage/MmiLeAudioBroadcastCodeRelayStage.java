package app.mmi.stage;

import packet2.CommandPacket;
import packet2.PacketStatus;
import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import mmi.manager.MmiManager;
import packet.DataPacket;
import bytes.ByteUtil;

import java.io.ByteArrayOutputStream;

/**
 * Same as MmiLeAudioBroadcastCodeStage, but wrapped for relay. The inner command expects 0x2209/91
 * and the outer one 0x0D01/93.
 */
public final class MmiLeAudioBroadcastCodeRelayStage extends BaseMmiStage {
    public final DeviceRole2 role;
    public final byte[] code;

    {
        expectedRespId = 0x0D01;
        expectedRespType = 93;
        relayRespId = 0x2209;
        relayRespType = 91;
        this.relay = true;
        stageName = "MmiStageSetLeAudioBroadcastCodeRelay";
        // The role is fixed to PARTNER and is passed to the listener only on success.
        role = DeviceRole2.PARTNER;
    }

    public MmiLeAudioBroadcastCodeRelayStage(MmiManager mmiManager, byte[] code) {
        super(mmiManager);
        this.code = code;
    }

    @Override
    public final void enqueueCommands() {
        ByteArrayOutputStream cmdParams = new ByteArrayOutputStream();
        for (byte b : code) {
            cmdParams.write(b);
        }
        byte[] cmdArray = cmdParams.toByteArray();

        CommandPacket cmdSetVal = new CommandPacket(
                (byte) 90,
                relayRespId,
                cmdArray
        );

        DataPacket cmdData = wrapCommand(cmdSetVal);
        cmdQueue.offer(cmdData);
        // The wrapped DataPacket is what gets stored under stageName.
        cmdMap.put(stageName, cmdData);
    }

    @Override
    public final void onResponse(int pktType, byte[] pktParams, byte status, int respLength) {
        // A response shorter than 4 bytes throws here.
        AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(pktParams[3], pktParams[2]), logger, stageName);
        CommandPacket cmd = (CommandPacket) cmdMap.get(stageName);
        // pktType is not checked; only status decides the outcome.
        if (0 == status) {
            this.respSuccess = true;
            statusCode = 0;
            cmd.status = PacketStatus.Success;
            listeners.notifyDeviceAction(role, status);
        } else {
            this.respSuccess = false;
            statusCode = -1;
            cmd.status = PacketStatus.NotSend;
        }
    }
}
