package app.mmi.stage;

import packet2.CommandPacket;
import packet2.PacketStatus;
import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import mmi.manager.MmiManager;
import bytes.ByteUtil;

import java.io.ByteArrayOutputStream;

/**
 * Sends the broadcast code bytes unchanged as the command parameters.
 */
public final class MmiLeAudioBroadcastCodeStage extends BaseMmiStage {
    public final byte[] code;
    public final DeviceRole2 role;

    {
        expectedRespId = 0x2209;
        stageName = "MmiStageSetLeAudioBroadcastCode";
        // The role is fixed to AGENT and reaches the listener only on success.
        role = DeviceRole2.AGENT;
    }

    public MmiLeAudioBroadcastCodeStage(MmiManager mmiManager, byte[] code) {
        super(mmiManager);
        this.code = code;
    }

    @Override
    public final void enqueueCommands() {
        ByteArrayOutputStream cmdParams = new ByteArrayOutputStream();
        // An empty code gives empty parameters; a null code throws here.
        for (byte b : code) {
            cmdParams.write(b);
        }
        byte[] cmdArray = cmdParams.toByteArray();

        CommandPacket cmdSetVal = new CommandPacket(
                (byte) 90,
                expectedRespId,
                cmdArray
        );

        cmdQueue.offer(cmdSetVal);
        cmdMap.put(stageName, cmdSetVal);
    }

    @Override
    public final void onResponse(int pktType, byte[] pktParams, byte status, int respLength) {
        // Reads bytes 3 and 2, so a response shorter than 4 bytes throws before the status is
        // examined.
        AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(pktParams[3], pktParams[2]), logger, stageName);
        CommandPacket cmd = (CommandPacket) cmdMap.get(stageName);
        // pktType is not checked, so any routed response is judged by status alone.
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
