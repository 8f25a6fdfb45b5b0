package app.mmi.stage;

import java.util.Arrays;

import bytes.ByteUtil;
import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import mmi.manager.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Agent info request with id 0xA00. The payload is cmdParam and 1000, each as two bytes from
 * shortToBytes.
 */
public final class MmiStageAgentInfo extends BaseMmiStage {
    public final int cmdParam;
    public final DeviceRole2 role;
    public MmiStageAgentInfo(MmiManager mgr) {
        super(mgr);
        cmdParam = 4099;  //0x1003
        role = DeviceRole2.AGENT;
    }

    @Override
    public final void enqueueCommands() {
        expectedRespId = 0xA00;
        expectedRespType = (byte)91;
        byte[] value = ByteUtil.shortToBytes((short) cmdParam);
        CommandPacket packet = new CommandPacket((byte) 0x5A, 0xA00, null);
        byte[] data = ByteUtil.shortToBytes((short)1000);
        byte[] target = new byte[]{value[0], value[1], data[0], data[1]};
        packet.setPayload(target);
        cmdQueue.offer(packet);
        cmdMap.put(stageName, packet);
    }

    @Override
    public final void onResponse(int respId, byte[] payload, byte status, int respType) {
        short len = ByteUtil.bytesToShort(payload[3], payload[2]);
        AncLogHelper.logValue("resp length: ", len, logger, stageName);
        String sn1, sn2;
        CommandPacket packet = (CommandPacket)cmdMap.get(stageName);
        // Only a reply length of 44, little-endian in bytes 2-3, succeeds. Bytes 8-27 and 28-47
        // are then decoded as two 20-byte ASCII strings. copyOfRange zero-fills if the payload is
        // shorter than 48 bytes.
        if (len != 44) {
            packet.status = PacketStatus.NotSend;
            respSuccess = false;
            statusCode = (byte)-1;
            return;
        }
        else if (len > 40) {
            byte[] data1 = Arrays.copyOfRange(payload, 8, 28);
            sn1 = ByteUtil.bytesToString(data1);
            byte[] data2 = Arrays.copyOfRange(payload, 28, 48);
            sn2 = ByteUtil.bytesToString(data2);
            respSuccess = true;
            statusCode = 0;
            packet.status = PacketStatus.Success;
            listeners.notifyDeviceInfo(role, sn1, sn2);
        } else
            packet.status = PacketStatus.NotSend;
    }
}
