/*
 * Sends a three-byte payload of opcode, sub and value as packet type 90 with id 11265 and module
 * 91. On a reply it logs the status and marks the recorded request Success when the status is 0,
 * or NotSend otherwise.
 */
package app.mmi.command;

import app.mmi3.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import lorvevel.listeners.AncLogHelper;

import java.io.ByteArrayOutputStream;

public final class FindMeStage extends BaseStage {
   public final byte opcode;
   public final byte sub;
   public final byte value;

   public FindMeStage(MmiManager manager, byte opcode, byte sub, byte value) {
      super(manager);
      this.commandId = 11265;
      this.moduleId = 91;
      this.opcode = opcode;
      this.sub = sub;
      this.value = value;
   }

   @Override
   public final void buildRequest() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      stream.write(this.opcode);
      stream.write(this.sub);
      stream.write(this.value);
      byte[] payload = stream.toByteArray();
      CommandPacket packet = new CommandPacket((byte)90, this.commandId, payload);
      this.requestQueue.offer(packet);
      this.pendingPackets.put(this.stageName, packet);
   }

   @Override
   public final void onResponse(int id, byte[] packet, byte status, int type) {
      // There is no id or length check, so every reply routed here updates the request. done and
      // result are never set.
      String name = this.stageName;
      String message = AncLogHelper.concat("RACE_FIND_ME resp status: ", status);
      this.logger.d(name, message);
      // Relies on buildRequest having stored the packet under stageName.
      CommandPacket request = (CommandPacket)this.pendingPackets.get(this.stageName);
      if (status == 0) {
         request.status = PacketStatus.Success;
      } else {
         request.status = PacketStatus.NotSend;
      }
   }
}
