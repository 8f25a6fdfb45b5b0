/*
 * Sets the game/chat mix ratio through sub-command 11 of opcode 11394 and, on success, notifies
 * the dispatcher of the ratio. buildRequest enqueues the three-byte payload under the stage name.
 * handleResponse matches the reply by opcode and the echoed sub-command bytes, then reads byte 6
 * as the status.
 */
package app.mmi4;

import com.lorvevel.liblogger.LorvevelLogger;
import lorvevel.listeners.AncLogHelper;
import mmi.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

public final class MmiStageSetGameChatMixRatioCommand extends MmiStageBase {
   public final byte mixRatio;

   public MmiStageSetGameChatMixRatioCommand(MmiManager manager, int mixRatio) {
      super(manager);
      this.stageName = "MmiStageSetGameChatMixRatio";
      // Only the low 8 bits are kept, so a ratio of 300 becomes 44.
      this.mixRatio = (byte)(mixRatio & 255);
      this.opcode = 11394;
      this.ackOpcode = 91;
   }

   @Override
   public final void buildRequest() {
      byte[] payload = new byte[]{11, 0, this.mixRatio};
      CommandPacket packet = new CommandPacket((byte)90, this.opcode, payload);
      this.queue.offer(packet);
      this.responses.put(this.stageName, packet);
   }

   @Override
   public final void handleResponse(int responseOpcode, byte[] data, byte status, int extra) {
      LorvevelLogger stageLogger = this.logger;
      String tag = this.stageName;
      StringBuilder builder = new StringBuilder("resp packet: ");
      AncLogHelper.logHexBytes("", data, builder, stageLogger, tag);
      CommandPacket packet = (CommandPacket)this.responses.get(this.stageName);
      // Bytes 7 and 8 must be 11 and 0, the sub-command as sent. A mismatch or a reply shorter
      // than 9 bytes gives NotSend and result -1; a non-zero status byte gives Error.
      if (responseOpcode == this.opcode && data.length >= 9 && data[7] == 11 && data[8] == 0) {
         if (data[6] != 0) {
            LorvevelLogger errorLogger = this.logger;
            String errorTag = this.stageName;
            StringBuilder statusBuilder = new StringBuilder("status= ");
            AncLogHelper.logAppended(data[6], statusBuilder, errorLogger, errorTag);
            packet.status = PacketStatus.Error;
            this.result = -1;
         } else {
            packet.status = PacketStatus.Success;
            this.dispatcher.notifyPowerState(this.mixRatio);
         }

      } else {
         packet.status = PacketStatus.NotSend;
         this.success = false;
         this.result = -1;
      }
   }
}
