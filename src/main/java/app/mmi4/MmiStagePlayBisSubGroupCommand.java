/*
 * Builds and handles a command stage for an LE Audio BIS subgroup whose payload is one byte, in a
 * direct agent form or a partner relay form selected by variant. The constructor sets the opcodes,
 * the name and the role. buildRequest writes the flag as the only payload byte, enqueues the
 * packet and stores it in the responses map under the stage name. handleResponse fetches the
 * packet by that name to record Success or NotSend and to notify the dispatcher.
 */
package app.mmi4;

import device.DeviceRole2;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import lorvevel.listeners.AncLogHelper;
import mmi.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import packet.DataPacket;
import bytes.ByteUtil;

public final class MmiStagePlayBisSubGroupCommand extends MmiStageBase {
   public final DeviceRole2 role;
   public final byte flag;
   public final int variant;

   public MmiStagePlayBisSubGroupCommand(MmiManager manager, byte flag, int variant) {
      super(manager);
      this.variant = variant;
      // Variant 1 is the relay form: outer opcode 3329 with ack 93, inner relay opcode 8704 with
      // ack 91, and the partner role. Any other value is the direct form, with opcode 8706 and the
      // agent role.
      switch (variant) {
      case 1:
         this.opcode = 3329;
         this.ackOpcode = 93;
         this.relayOpcode = 8704;
         this.relayAckOpcode = 91;
         this.relay = true;
         this.stageName = "MmiStageScanBroadcastSourceBisRelay";
         this.role = DeviceRole2.PARTNER;
         this.flag = flag;
         break;
      default:
         this.opcode = 8706;
         this.flag = flag;
         this.stageName = "MmiStageplayLeAudioBisSubGroup";
         this.role = DeviceRole2.AGENT;
      }

   }

   @Override
   public final void buildRequest() {
      Map responseMap = this.responses;
      ConcurrentLinkedQueue requestQueue = this.queue;
      // Variant 0 sends the flag under opcode as a plain command. Any other value wraps it with
      // relayOpcode through toDataPacket.
      switch (this.variant) {
      case 0:
         ByteArrayOutputStream playStream = new ByteArrayOutputStream();
         // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the payload is exactly
         // one byte: the flag.
         playStream.write(this.flag);
         byte[] playPayload = playStream.toByteArray();
         CommandPacket playPacket = new CommandPacket((byte)90, this.opcode, playPayload);
         requestQueue.offer(playPacket);
         responseMap.put(this.stageName, playPacket);
         break;
      default:
         ByteArrayOutputStream relayStream = new ByteArrayOutputStream();
         relayStream.write(this.flag);
         byte[] relayPayload = relayStream.toByteArray();
         DataPacket relayPacket = this.toDataPacket(new CommandPacket((byte)90, this.relayOpcode, relayPayload));
         requestQueue.offer(relayPacket);
         responseMap.put(this.stageName, relayPacket);
      }

   }

   @Override
   public final void handleResponse(int responseOpcode, byte[] data, byte status, int extra) {
      CommandPacket packet;
      // Variant 0 reports through notifyConnectionState and every other value through
      // notifyDeviceMode. In both, status 0 gives result 0 and Success, and any other status gives
      // result -1 and NotSend with no notification.
      switch (this.variant) {
      case 0:
         AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(data[3], data[2]), this.logger, this.stageName);
         packet = (CommandPacket)this.responses.get(this.stageName);
         if (status == 0) {
            this.success = true;
            this.result = 0;
            packet.status = PacketStatus.Success;
            this.dispatcher.notifyConnectionState(this.role, status);
         } else {
            this.success = false;
            this.result = -1;
            packet.status = PacketStatus.NotSend;
         }
         break;
      default:
         AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(data[3], data[2]), this.logger, this.stageName);
         packet = (CommandPacket)this.responses.get(this.stageName);
         if (status == 0) {
            this.success = true;
            this.result = 0;
            packet.status = PacketStatus.Success;
            this.dispatcher.notifyDeviceMode(this.role, status);
         } else {
            this.success = false;
            this.result = -1;
            packet.status = PacketStatus.NotSend;
         }
      }

   }
}
