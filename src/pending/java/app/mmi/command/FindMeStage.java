package app.mmi.command;

import app.mmi3.MmiManager;
import command.CommandPacket;
import command.PacketStatus;
import logging.LogFormatter;

import java.io.ByteArrayOutputStream;

/**
 * Sends the three bytes opcode, sub, value on id 11265.
 */
public final class FindMeStage extends BaseStage {
   public final byte opcode;
   public final byte sub;
   public final byte value;

   public FindMeStage(MmiManager manager, byte opcode, byte sub, byte value) {
      super(manager);
      this.packetId = 11265;
      this.packetHeader = 91;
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
      CommandPacket packet = new CommandPacket((byte)90, this.packetId, payload);
      this.commandQueue.offer(packet);
      this.responseMap.put(this.stageName, packet);
   }

   @Override
   public final void handleResponse(int id, byte[] packet, byte status, int type) {
      String name = this.stageName;
      String message = LogFormatter.formatStatus("RACE_FIND_ME resp status: ", status);
      this.logger.d(name, message);
      CommandPacket request = (CommandPacket)this.responseMap.get(this.stageName);
      if (status == 0) {
         request.status = PacketStatus.Success;
      } else {
         request.status = PacketStatus.NotSend;
      }
   }
}
