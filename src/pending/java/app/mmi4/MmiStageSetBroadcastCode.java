package app.mmi4;

import bytes.ByteUtil;
import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import mmi.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Sets the LE Audio broadcast code on the agent with opcode 0x2209, the code bytes unchanged as
 * the parameters, as app.mmi.stage.MmiLeAudioBroadcastCodeStage does for the 158x manager
 * (written from the AB1568 control that queues it).
 */
public final class MmiStageSetBroadcastCode extends MmiStageBase {
   public final byte[] code;
   public final DeviceRole2 role = DeviceRole2.AGENT;

   public MmiStageSetBroadcastCode(MmiManager manager, byte[] code) {
      super(manager);
      this.code = code;
      this.stageName = "MmiStageSetLeAudioBroadcastCode";
      this.opcode = 0x2209;
      this.ackOpcode = 91;
   }

   @Override
   public final void buildRequest() {
      CommandPacket packet = new CommandPacket((byte) 90, this.opcode, this.code.clone());
      this.queue.offer(packet);
      this.responses.put(this.stageName, packet);
   }

   /**
    * Status 0 marks Success and tells the listeners with the agent role; any other status leaves
    * the request NotSend.
    */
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
