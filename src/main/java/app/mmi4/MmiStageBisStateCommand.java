/*
 * Builds and handles one LE Audio BIS command stage with no payload, chosen by the variant number
 * given at construction. The constructor fixes the opcodes, the stage name and the device role.
 * buildRequest then enqueues one packet and records it in the responses map under the stage name.
 * handleResponse later looks that packet up by the same name to mark it Success or NotSend and to
 * notify the dispatcher. buildRequest must run before handleResponse, which casts and updates the
 * stored packet.
 */
package app.mmi4;

import device.DeviceRole2;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import lorvevel.listeners.AncLogHelper;
import mmi.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import packet.DataPacket;
import bytes.ByteUtil;

public final class MmiStageBisStateCommand extends MmiStageBase {
   public final int variant;
   public final DeviceRole2 role;

   public MmiStageBisStateCommand(MmiManager manager, int variant) {
      super(manager);
      this.variant = variant;
      // Variant 1 sends opcode 8708 straight to the agent. Variant 2 and every other value set
      // relay mode: the packet goes out under opcode 3329 with ack 93 and carries the inner relay
      // opcode (8707 for variant 2, 8712 otherwise) with ack 91, for the partner.
      switch (variant) {
      case 1:
         this.opcode = 8708;
         this.stageName = "MmiStageResetLeAudioBis";
         this.role = DeviceRole2.AGENT;
         break;
      case 2:
         this.opcode = 3329;
         this.ackOpcode = 93;
         this.relayOpcode = 8707;
         this.relayAckOpcode = 91;
         this.relay = true;
         this.stageName = "MmiStageStopLeAudioBisRelay";
         this.role = DeviceRole2.PARTNER;
         break;
      default:
         this.opcode = 3329;
         this.ackOpcode = 93;
         this.relayOpcode = 8712;
         this.relayAckOpcode = 91;
         this.relay = true;
         this.stageName = "MmiStageGetLeAudioBisStateRelay";
         this.role = DeviceRole2.PARTNER;
      }

   }

   @Override
   public final void buildRequest() {
      Map responseMap = this.responses;
      ConcurrentLinkedQueue requestQueue = this.queue;
      // Variant 1 sends a plain command under opcode. The other variants build the inner command
      // with relayOpcode and no payload, then wrap it through toDataPacket before queueing.
      switch (this.variant) {
      case 1:
         CommandPacket resetPacket = new CommandPacket((byte)90, this.opcode, (byte[])null);
         requestQueue.offer(resetPacket);
         responseMap.put(this.stageName, resetPacket);
         break;
      case 2:
         DataPacket stopPacket = this.toDataPacket(new CommandPacket((byte)90, this.relayOpcode, (byte[])null));
         requestQueue.offer(stopPacket);
         responseMap.put(this.stageName, stopPacket);
         break;
      default:
         DataPacket statePacket = this.toDataPacket(new CommandPacket((byte)90, this.relayOpcode, (byte[])null));
         requestQueue.offer(statePacket);
         responseMap.put(this.stageName, statePacket);
      }

   }

   @Override
   public final void handleResponse(int responseOpcode, byte[] data, byte status, int extra) {
      CommandPacket packet;
      // The dispatcher call is chosen by variant: 0 goes to notifyDeviceAction, 1 to
      // notifyDeviceChanged, and any other value to notifyDeviceEvent, each with the stage's role
      // and the zero status.
      switch (this.variant) {
      case 0:
         AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(data[3], data[2]), this.logger, this.stageName);
         packet = (CommandPacket)this.responses.get(this.stageName);
         // A zero status byte gives result 0, a Success packet and a notification. Any other value
         // sets result -1 and NotSend without notifying.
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
         break;
      case 1:
         AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(data[3], data[2]), this.logger, this.stageName);
         packet = (CommandPacket)this.responses.get(this.stageName);
         if (status == 0) {
            this.success = true;
            this.result = 0;
            packet.status = PacketStatus.Success;
            this.dispatcher.notifyDeviceChanged(this.role, status);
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
            this.dispatcher.notifyDeviceEvent(this.role, status);
         } else {
            this.success = false;
            this.result = -1;
            packet.status = PacketStatus.NotSend;
         }
      }

   }
}
