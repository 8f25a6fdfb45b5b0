/*
 * Builds and handles a command stage for scanning BIS broadcast sources whose payload is one byte,
 * sent straight to the agent or relayed to the partner depending on variant. The constructor sets
 * the opcodes, the name and the role. buildRequest enqueues one packet whose payload is the flag
 * byte and stores it under the stage name. handleResponse fetches the packet back by that name,
 * records Success or NotSend and notifies the dispatcher.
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

public final class MmiStageScanBroadcastSourceBisCommand extends MmiStageBase {
   public final DeviceRole2 role;
   public byte flag;
   public final int variant;

   public MmiStageScanBroadcastSourceBisCommand(MmiManager manager, byte flag, int variant) {
      super(manager);
      this.variant = variant;
      // Variant 1 is the direct form: opcode 8704, the agent role and the given flag. Every other
      // value is the relay form: outer opcode 3329 with ack 93, inner relay opcode 8706 with ack
      // 91, and the partner role. There flag is not assigned, so it keeps its default of 0.
      switch (variant) {
      case 1:
         this.opcode = 8704;
         this.flag = flag;
         this.stageName = "MmiStageScanBroadcastSourceBis";
         this.role = DeviceRole2.AGENT;
         break;
      default:
         this.opcode = 3329;
         this.ackOpcode = 93;
         this.relayOpcode = 8706;
         this.relayAckOpcode = 91;
         this.relay = true;
         this.stageName = "MmiStagePlayLeAudioBisSubGroupRelay";
         this.role = DeviceRole2.PARTNER;
      }

   }

   @Override
   public final void buildRequest() {
      Map responseMap = this.responses;
      ConcurrentLinkedQueue requestQueue = this.queue;
      // Variant 0 wraps the flag with relayOpcode through toDataPacket. Any other value sends it
      // under opcode as a plain command.
      switch (this.variant) {
      case 0:
         ByteArrayOutputStream relayStream = new ByteArrayOutputStream();
         relayStream.write(this.flag);
         byte[] relayPayload = relayStream.toByteArray();
         DataPacket relayPacket = this.toDataPacket(new CommandPacket((byte)90, this.relayOpcode, relayPayload));
         requestQueue.offer(relayPacket);
         responseMap.put(this.stageName, relayPacket);
         break;
      default:
         ByteArrayOutputStream scanStream = new ByteArrayOutputStream();
         scanStream.write(this.flag);
         byte[] scanPayload = scanStream.toByteArray();
         CommandPacket scanPacket = new CommandPacket((byte)90, this.opcode, scanPayload);
         requestQueue.offer(scanPacket);
         responseMap.put(this.stageName, scanPacket);
      }

   }

   @Override
   public final void handleResponse(int responseOpcode, byte[] data, byte status, int extra) {
      CommandPacket packet;
      // Variant 0 reports through notifyConnectionState and any other value through
      // notifyDeviceMode. Status 0 means result 0 and Success; anything else means result -1 and
      // NotSend.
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
