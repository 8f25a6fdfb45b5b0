package app.mmi4;

import bytes.ByteUtil;
import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import mmi.MmiManager;
import packet.DataPacket;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Relay form of MmiStageSetBroadcastCode: the 0x2209 request wrapped for the partner under opcode
 * 3329 (ack 93), the partner's answer acked 91 (written from the AB1568 control that queues it).
 */
public final class MmiStageSetBroadcastCodeRelay extends MmiStageBase {
   public final byte[] code;
   public final DeviceRole2 role = DeviceRole2.PARTNER;

   public MmiStageSetBroadcastCodeRelay(MmiManager manager, byte[] code) {
      super(manager);
      this.code = code;
      this.stageName = "MmiStageSetLeAudioBroadcastCodeRelay";
      this.opcode = 3329;
      this.ackOpcode = 93;
      this.relayOpcode = 0x2209;
      this.relayAckOpcode = 91;
      this.relay = true;
   }

   @Override
   public final void buildRequest() {
      DataPacket packet = toDataPacket(new CommandPacket((byte) 90, this.relayOpcode, this.code.clone()));
      this.queue.offer(packet);
      this.responses.put(this.stageName, packet);
   }

   @Override
   public final void handleResponse(int responseOpcode, byte[] data, byte status, int extra) {
      AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(data[3], data[2]), this.logger, this.stageName);
      CommandPacket packet = this.responses.get(this.stageName);
      if (status == 0) {
         this.success = true;
         this.result = 0;
         packet.status = PacketStatus.Success;
         this.dispatcher.notifyDeviceAction(this.role, status);
      } else {
         this.success = false;
         this.result = -1;
         packet.status = PacketStatus.NotSend;
      }
   }
}
