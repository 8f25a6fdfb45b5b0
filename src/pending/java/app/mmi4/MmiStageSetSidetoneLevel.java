package app.mmi4;

import bytes.ByteUtil;
import lorvevel.listeners.AncLogHelper;
import mmi.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Sets the sidetone level through opcode 11394 with sub-code 6, the sub-code
 * MmiStageGetAudioStatus reads the level with (written from the device controls that queue it).
 */
public final class MmiStageSetSidetoneLevel extends MmiStageBase {
   public final short level;

   public MmiStageSetSidetoneLevel(MmiManager manager, short level) {
      super(manager);
      this.level = level;
      this.stageName = "MmiStageSetSidetoneLevel";
      this.opcode = 11394;
      this.ackOpcode = 91;
   }

   @Override
   public final void buildRequest() {
      byte[] levelBytes = ByteUtil.shortToBytes(this.level);
      byte[] payload = new byte[]{6, 0, levelBytes[0], levelBytes[1]};
      CommandPacket packet = new CommandPacket((byte) 90, this.opcode, payload);
      this.queue.offer(packet);
      this.responses.put(this.stageName, packet);
   }

   /**
    * The sub-code must come back at bytes 7 and 8 with status 0 at byte 6; the level that was set
    * then goes to the listeners through notifySlotState.
    */
   @Override
   public final void handleResponse(int responseOpcode, byte[] data, byte status, int extra) {
      AncLogHelper.logHexBytes("", data, new StringBuilder("resp packet: "), this.logger, this.stageName);
      CommandPacket packet = this.responses.get(this.stageName);
      if (responseOpcode != this.opcode || data.length < 9 || data[7] != 6 || data[8] != 0) {
         packet.status = PacketStatus.NotSend;
         this.success = false;
         this.result = -1;
         return;
      }
      if (data[6] != 0) {
         AncLogHelper.logAppended(data[6], new StringBuilder("status= "), this.logger, this.stageName);
         packet.status = PacketStatus.Error;
         this.result = -1;
         return;
      }
      packet.status = PacketStatus.Success;
      this.dispatcher.notifySlotState(this.level);
   }
}
