/*
 * Defines the partner relay form of the select-broadcast-source stage. The constructor sets outer
 * opcode 3329 with ack 93 and inner relay opcode 8705 with ack 91. handleResponse looks up the
 * packet stored under the stage name in the responses map. On status 0 it marks the packet Success
 * and calls notifyDeviceStatus with the partner role; otherwise it sets result -1 and NotSend.
 */
package app.mmi4;

import device.DeviceRole2;
import java.io.ByteArrayOutputStream;
import lorvevel.listeners.AncLogHelper;
import mmi.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import bytes.ByteUtil;

public final class MmiStageSelectBroadcastSourceRelayCommand extends MmiStageBase {
   public final DeviceRole2 role;

   public MmiStageSelectBroadcastSourceRelayCommand(MmiManager manager) {
      super(manager);
      this.opcode = 3329;
      this.ackOpcode = 93;
      this.relayOpcode = 8705;
      this.relayAckOpcode = 91;
      this.relay = true;
      this.stageName = "MmiStageSelectLeAudioBroadcastSourceRelay";
      this.role = DeviceRole2.PARTNER;
   }

   @Override
   public final void buildRequest() {
      new ByteArrayOutputStream();
      // Always fails with a NullPointerException.
      throw null;
   }

   @Override
   public final void handleResponse(int responseOpcode, byte[] data, byte status, int extra) {
      AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(data[3], data[2]), this.logger, this.stageName);
      CommandPacket packet = (CommandPacket)this.responses.get(this.stageName);
      if (status == 0) {
         this.success = true;
         this.result = 0;
         packet.status = PacketStatus.Success;
         this.dispatcher.notifyDeviceStatus(this.role, status);
      } else {
         this.success = false;
         this.result = -1;
         packet.status = PacketStatus.NotSend;
      }

   }
}
