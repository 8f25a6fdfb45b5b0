/*
 * Asks the partner device, through the agent relay, for two identifying strings. enqueueCommands
 * uses wrapCommand to wrap a command with id 0xA00 and the 16-bit values 4099 and 1000. The reply
 * must arrive as an outer 0xD01 of type 93 holding an inner 0xA00 of type 91. onResponse needs a
 * reported length of exactly 44 and passes two 20-byte strings with the PARTNER role to the
 * listener dispatcher.
 */
package app.mmi.stage;

import java.util.Arrays;

import bytes.ByteUtil;
import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import mmi.manager.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import packet.DataPacket;

public final class MmiStagePartnerInfo extends BaseMmiStage {
    public final int cmdParam;
    public final DeviceRole2 role;

    public MmiStagePartnerInfo(MmiManager mgr) {
        super(mgr);
        cmdParam = 4099;
        expectedRespId = 0xD01;
        expectedRespType = (byte)93;	 //0x5D
        relayRespId = 0xA00;
        relayRespType = (byte)91;        //0x5B
        relay = true;
        role = DeviceRole2.PARTNER;
   }

   @Override
   public final void enqueueCommands() {
     byte[] byte1 = ByteUtil.shortToBytes((short) cmdParam);
     byte[] byte2 = ByteUtil.shortToBytes((short)1000);
     byte[] data = new byte[]{byte1[0], byte1[1],  byte2[0], byte2[1]};

     CommandPacket partnerInfoPacket = new CommandPacket((byte) 90, 0xA00, data);
     DataPacket packet9A = wrapCommand(partnerInfoPacket);
     cmdQueue.offer(packet9A);
     cmdMap.put(stageName, packet9A);
  }

  @Override
  public final void onResponse(int respId, byte[] payload, byte status, int respType) {
     // Offsets count from the inner packet, since handleResp already dropped the 8-byte relay
     // header.
     short len = ByteUtil.bytesToShort(payload[3], payload[2]);
     AncLogHelper.logValue("resp length: ", len, logger, stageName);
     String sn1, sn2;
     CommandPacket packet = (CommandPacket)cmdMap.get(stageName);
     // Any other length forces statusCode to -1, so handleResp reports failure.
     if (len != 44) {
        packet.status = PacketStatus.NotSend;
        respSuccess = false;
        statusCode = (byte)-1;
        return;
     } else if (len > 40) {
        byte[] buff = Arrays.copyOfRange(payload, 8, 28);
        sn1 = ByteUtil.bytesToString(buff);
        byte[] buff1 = Arrays.copyOfRange(payload, 28, 48);
        sn2 = ByteUtil.bytesToString(buff1);
        respSuccess = true;
        statusCode = 0;
        packet.status = PacketStatus.Success;
        listeners.notifyDeviceInfo(role, sn1, sn2);
     } else
        packet.status = PacketStatus.NotSend;
  }
}
