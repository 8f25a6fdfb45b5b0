/*
 * Sends one command packet (type 90, id 3590, module 91) and handles its reply. buildRequest
 * writes a payload of 0, 10, the sub-command, the parameter when hasParam is set, and a trailing
 * 1. It queues the packet and records it under the stage name, and onResponse later updates that
 * recorded packet and notifies listeners.
 */
package app.mmi.command;

import app.mmi3.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import lorvevel.listeners.ListenerManager;
import lorvevel.listeners.AncLogHelper;

import java.io.ByteArrayOutputStream;

public final class AncOnStage extends BaseStage {
   public boolean hasParam = false;
   public final byte param;
   public final byte subCmd;
   public final byte trailer;

   public AncOnStage(MmiManager manager, byte subCmd, byte param) {
      super(manager);
      this.trailer = 1;
      this.hasParam = true;
      this.subCmd = subCmd;
      this.param = param;
      this.commandId = 3590;
      this.moduleId = 91;
   }

   @Override
   public final void buildRequest() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      stream.write(0);
      stream.write(10);
      stream.write(this.subCmd);
      // The constructor sets hasParam to true. With subCmd 2 and param 5 the payload is 0, 10, 2,
      // 5, 1.
      if (this.hasParam) {
         stream.write(this.param);
      }

      stream.write(this.trailer);
      byte[] payload = stream.toByteArray();
      CommandPacket packet = new CommandPacket((byte)90, this.commandId, payload);
      this.requestQueue.offer(packet);
      this.pendingPackets.put(this.stageName, packet);
   }

   @Override
   public final void onResponse(int id, byte[] packet, byte status, int type) {
      // Replies shorter than 8 bytes, or whose byte 7 is not 10, are ignored and leave the
      // recorded status unchanged.
      if (packet.length > 7 && packet[7] == 10) {
         String name = this.stageName;
         String message = AncLogHelper.concat("MmiStageAncOn resp status: ", status);
         this.logger.d(name, message);
         ListenerManager listenerManager = this.listenerManager;
         byte command = this.subCmd;
         // Sub-commands 9, 10 and 11 are reported as triggered; every other value is reported as
         // command done.
         if (command != 9 && command != 10 && command != 11) {
            listenerManager.notifyCommandDone(status);
         } else {
            listenerManager.notifyTriggered(status);
         }

         // Relies on buildRequest having stored the packet under stageName.
         CommandPacket request = (CommandPacket)this.pendingPackets.get(this.stageName);
         if (status == 0) {
            request.status = PacketStatus.Success;
         } else {
            request.status = PacketStatus.NotSend;
         }
      }
   }
}
