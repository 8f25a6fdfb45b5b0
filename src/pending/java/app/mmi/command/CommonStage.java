package app.mmi.command;

import app.mmi3.MmiManager;
import lorvevel.listeners.AncLogHelper;
import command.CommandPacket;
import command.PacketStatus;
import util.ByteUtil;
import com.lorvevel.liblogger.LorvevelLogger;

public final class CommonStage extends BaseStage {
   public final byte[] data;
   public final byte type;

   /**
    * raw must hold at least 6 bytes or the array size goes negative. The type is byte 1 and the id
    * is built from bytes 5 and 4. A 9-byte raw leaves 3 data bytes.
    */
   public CommonStage(MmiManager manager, byte[] raw, byte header) {
      super(manager);
      this.packetId = ByteUtil.combineBytes(raw[5], raw[4]);
      this.type = raw[1];
      this.packetHeader = header;
      this.data = new byte[raw.length - 6];
      System.arraycopy(raw, 6, this.data, 0, raw.length - 6);
   }

   @Override
   public final void buildRequest() {
      int id = this.packetId;
      byte[] payload = this.data;
      byte packetType = this.type;
      CommandPacket packet = new CommandPacket(packetType, id, payload);
      this.commandQueue.offer(packet);
      this.responseMap.put(this.stageName, packet);
   }

   @Override
   public final void handleResponse(int id, byte[] packet, byte status, int type) {
      LorvevelLogger stageLogger = this.logger;
      String name = this.stageName;
      AncLogHelper.logHexBytes("", packet, new StringBuilder("MmiStageCommon resp: "), stageLogger, name);
      // Any response with a matching id counts as success regardless of its status. The whole
      // packet is passed on.
      if (this.packetId != id) {
         return;
      } else {
         ((CommandPacket)this.responseMap.get(this.stageName)).status = PacketStatus.Success;
         this.completed = true;
         this.resultCode = 0;
         this.listeners.notifyCustomResponse(packet);
      }
   }
}
