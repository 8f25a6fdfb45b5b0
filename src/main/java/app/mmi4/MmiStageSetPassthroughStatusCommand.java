/*
 * Turns one of three device features on or off through sub-commands of opcode 11394, picked by
 * variant, and notifies the dispatcher of the new on/off value. The constructor fixes the
 * sub-command code and the stage name. buildRequest sends a three-byte payload of that code and
 * the flag, storing the packet under the stage name. handleResponse matches the reply by opcode
 * and echoed code, then maps its status byte to Error, Success or NotSend.
 */
package app.mmi4;

import com.lorvevel.liblogger.LorvevelLogger;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import lorvevel.listeners.AncLogHelper;
import mmi.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

public final class MmiStageSetPassthroughStatusCommand extends MmiStageBase {
   public final boolean enabled;
   public final short statusValue;
   public final int variant;

   public MmiStageSetPassthroughStatusCommand(MmiManager manager, boolean enabled, int variant) {
      super(manager);
      this.variant = variant;
      // Variant 1 uses code 2, variant 2 uses code 0, and any other value uses code 8. All three
      // share opcode 11394 with ack 91, so the echoed code is what tells the replies apart.
      switch (variant) {
      case 1:
         this.statusValue = 2;
         this.stageName = "MmiStageSetInearEnableStatus";
         this.enabled = enabled;
         this.opcode = 11394;
         this.ackOpcode = 91;
         break;
      case 2:
         this.statusValue = 0;
         this.stageName = "MmiStageSetTouchEnableStatus";
         this.enabled = enabled;
         this.opcode = 11394;
         this.ackOpcode = 91;
         break;
      default:
         this.statusValue = 8;
         this.stageName = "MmiStageSetAdvancedPassthroughStatus";
         this.enabled = enabled;
         this.opcode = 11394;
         this.ackOpcode = 91;
      }

   }

   @Override
   public final void buildRequest() {
      Map responseMap = this.responses;
      ConcurrentLinkedQueue requestQueue = this.queue;
      // All three branches build the same layout: the code's low byte, then its high byte, then 1
      // or 0 for enabled. For example, variant 1 enabled sends {2, 0, 1}, and the default variant
      // disabled sends {8, 0, 0}.
      switch (this.variant) {
      case 1:
         byte[] inEarPayload = new byte[3];
         inEarPayload[0] = (byte)(this.statusValue & 255);
         inEarPayload[1] = (byte)(this.statusValue >> 8 & 255);
         if (this.enabled) {
            inEarPayload[2] = 1;
         } else {
            inEarPayload[2] = 0;
         }

         CommandPacket inEarPacket = new CommandPacket((byte)90, this.opcode, inEarPayload);
         requestQueue.offer(inEarPacket);
         responseMap.put(this.stageName, inEarPacket);
         break;
      case 2:
         byte[] touchPayload = new byte[3];
         touchPayload[0] = (byte)(this.statusValue & 255);
         touchPayload[1] = (byte)(this.statusValue >> 8 & 255);
         if (this.enabled) {
            touchPayload[2] = 1;
         } else {
            touchPayload[2] = 0;
         }

         CommandPacket touchPacket = new CommandPacket((byte)90, this.opcode, touchPayload);
         requestQueue.offer(touchPacket);
         responseMap.put(this.stageName, touchPacket);
         break;
      default:
         byte[] passthroughPayload = new byte[3];
         passthroughPayload[0] = (byte)(this.statusValue & 255);
         passthroughPayload[1] = (byte)(this.statusValue >> 8 & 255);
         if (this.enabled) {
            passthroughPayload[2] = 1;
         } else {
            passthroughPayload[2] = 0;
         }

         CommandPacket passthroughPacket = new CommandPacket((byte)90, this.opcode, passthroughPayload);
         requestQueue.offer(passthroughPacket);
         responseMap.put(this.stageName, passthroughPacket);
      }

   }

   @Override
   public final void handleResponse(int responseOpcode, byte[] data, byte status, int extra) {
      StringBuilder builder;
      CommandPacket packet;
      LorvevelLogger stageLogger;
      String tag;
      // Each branch checks the reply the same way and differs only in the notification. Variant 0
      // calls notifyAdvancedPassthroughOnOff, variant 1 calls notifyIrOnOff, and any other value
      // calls notifyTouchOnOff, each with 1 for enabled and 0 for disabled.
      switch (this.variant) {
      case 0:
         stageLogger = this.logger;
         tag = this.stageName;
         builder = new StringBuilder("resp packet: ");
         AncLogHelper.logHexBytes("", data, builder, stageLogger, tag);
         packet = (CommandPacket)this.responses.get(this.stageName);
         // A reply must carry the same opcode, have at least 9 bytes and echo statusValue in bytes
         // 7 and 8, low byte first. For variant 0 that is 8 then 0.
         if (responseOpcode == this.opcode && data.length >= 9 && data[7] == (byte)(this.statusValue & 255) && data[8] == (byte)(this.statusValue >> 8 & 255)) {
            // Byte 6 is the device's status. Non-zero is logged and gives Error with result -1;
            // zero gives Success and the notification.
            if (data[6] != 0) {
               stageLogger = this.logger;
               tag = this.stageName;
               builder = new StringBuilder("status= ");
               AncLogHelper.logAppended(data[6], builder, stageLogger, tag);
               packet.status = PacketStatus.Error;
               this.result = -1;
            } else {
               packet.status = PacketStatus.Success;
               this.dispatcher.notifyAdvancedPassthroughOnOff((byte)(this.enabled ? 1 : 0));
            }
            // Breaking here skips the NotSend path below, which runs only when the reply did not
            // match.
            break;
         }

         // Unmatched replies set NotSend, success false and result -1, without notifying.
         packet.status = PacketStatus.NotSend;
         this.success = false;
         this.result = -1;
         break;
      case 1:
         stageLogger = this.logger;
         tag = this.stageName;
         builder = new StringBuilder("resp packet: ");
         AncLogHelper.logHexBytes("", data, builder, stageLogger, tag);
         packet = (CommandPacket)this.responses.get(this.stageName);
         // Same match as for variant 0, here against code 2.
         if (responseOpcode == this.opcode && data.length >= 9 && data[7] == (byte)(this.statusValue & 255) && data[8] == (byte)(this.statusValue >> 8 & 255)) {
            if (data[6] != 0) {
               stageLogger = this.logger;
               tag = this.stageName;
               builder = new StringBuilder("status= ");
               AncLogHelper.logAppended(data[6], builder, stageLogger, tag);
               packet.status = PacketStatus.Error;
               this.result = -1;
            } else {
               packet.status = PacketStatus.Success;
               this.dispatcher.notifyIrOnOff((byte)(this.enabled ? 1 : 0));
            }
            break;
         }

         packet.status = PacketStatus.NotSend;
         this.success = false;
         this.result = -1;
         break;
      default:
         stageLogger = this.logger;
         tag = this.stageName;
         builder = new StringBuilder("resp packet: ");
         AncLogHelper.logHexBytes("", data, builder, stageLogger, tag);
         packet = (CommandPacket)this.responses.get(this.stageName);
         // Same match again, against code 0 for variant 2, or code 8 for any value other than 0, 1
         // or 2.
         if (responseOpcode == this.opcode && data.length >= 9 && data[7] == (byte)(this.statusValue & 255) && data[8] == (byte)(this.statusValue >> 8 & 255)) {
            if (data[6] != 0) {
               stageLogger = this.logger;
               tag = this.stageName;
               builder = new StringBuilder("status= ");
               AncLogHelper.logAppended(data[6], builder, stageLogger, tag);
               packet.status = PacketStatus.Error;
               this.result = -1;
            } else {
               packet.status = PacketStatus.Success;
               this.dispatcher.notifyTouchOnOff((byte)(this.enabled ? 1 : 0));
            }
            break;
         }

         packet.status = PacketStatus.NotSend;
         this.success = false;
         this.result = -1;
      }

   }
}
