/*
 * Turns an already framed raw command into a stage. The constructor reads the packet type from
 * byte 1 and the id from bytes 4 and 5, and keeps everything after byte 6 as the payload.
 * buildRequest queues these as a new packet. A reply with the same id marks it Success and passes
 * the whole reply to listeners.
 */
package app.mmi.command;

import app.mmi3.MmiManager;
import lorvevel.listeners.AncLogHelper;
import packet2.CommandPacket;
import packet2.PacketStatus;
import bytes.ByteUtil;
import com.lorvevel.liblogger.LorvevelLogger;

public final class CommonStage extends BaseStage {
   public final byte[] data;
   public final byte type;

   public CommonStage(MmiManager manager, byte[] raw, byte header) {
      super(manager);
      // raw must be at least 6 bytes long, or the index at 5 or the data copy fails.
      this.commandId = ByteUtil.bytesToU16(raw[5], raw[4]);
      this.type = raw[1];
      this.moduleId = header;
      // For example, a 10-byte raw array gives 4 payload bytes taken from raw[6] to raw[9]; a
      // 6-byte array gives an empty payload.
      this.data = new byte[raw.length - 6];
      System.arraycopy(raw, 6, this.data, 0, raw.length - 6);
   }

   @Override
   public final void buildRequest() {
      int id = this.commandId;
      byte[] payload = this.data;
      byte packetType = this.type;
      CommandPacket packet = new CommandPacket(packetType, id, payload);
      this.requestQueue.offer(packet);
      this.pendingPackets.put(this.stageName, packet);
   }

   @Override
   public final void onResponse(int id, byte[] packet, byte status, int type) {
      LorvevelLogger stageLogger = this.logger;
      String name = this.stageName;
      AncLogHelper.logHexBytes("", packet, new StringBuilder("MmiStageCommon resp: "), stageLogger, name);
      // Replies for other ids are logged but otherwise ignored, so done stays unchanged.
      if (this.commandId != id) {
         return;
      } else {
         ((CommandPacket)this.pendingPackets.get(this.stageName)).status = PacketStatus.Success;
         this.done = true;
         this.result = 0;
         this.listenerManager.notifyCustomResponse(packet);
      }
   }
}
