package app.mmi4;

import app.fota.ListenerDispatcher;
import com.lorvevel.liblogger.LorvevelLogger;
import java.util.Collection;
import lorvevel.listeners.AncLogHelper;
import mmi.MmiListener;
import mmi.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import bytes.ByteUtil;

/**
 * Sets the auto power-off switch and its timeout through opcode 11394 with sub-code 1.
 */
public final class MmiStageSetAutoPowerOffCommand extends MmiStageBase {
   public final boolean enabled;
   public final short commandCode;
   public final int timeoutSeconds;

   public MmiStageSetAutoPowerOffCommand(MmiManager manager, boolean enabled, int timeoutSeconds) {
      super(manager);
      this.commandCode = 1;
      this.stageName = "MmiStageSetAutoPowerOffStatus";
      this.enabled = enabled;
      this.timeoutSeconds = timeoutSeconds;
      this.opcode = 11394;
      this.ackOpcode = 91;
   }

   @Override
   public final void buildRequest() {
      // Layout: sub-code low and high bytes, then enabled as 1,0 or 0,0, then the timeout low and
      // high bytes.
      byte[] payload = new byte[6];
      payload[0] = (byte)(this.commandCode & 255);
      payload[1] = (byte)(this.commandCode >> 8 & 255);
      if (this.enabled) {
         payload[2] = 1;
         payload[3] = 0;
      } else {
         payload[2] = 0;
         payload[3] = 0;
      }

      // Only the low 16 bits of timeoutSeconds are sent. For example, 300 becomes {44, 1} and
      // 65536 becomes {0, 0}.
      payload[4] = (byte)(this.timeoutSeconds & 255);
      payload[5] = (byte)(this.timeoutSeconds >> 8 & 255);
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
      // The response is accepted only for this opcode, at a length of at least 9 bytes, with
      // sub-code 1 echoed at bytes 7 and 8. Byte 6 is the status.
      if (responseOpcode == this.opcode && data.length >= 9 && data[7] == (byte)(this.commandCode & 255) && data[8] == (byte)(this.commandCode >> 8 & 255)) {
         if (data[6] != 0) {
            LorvevelLogger errorLogger = this.logger;
            String errorTag = this.stageName;
            StringBuilder statusBuilder = new StringBuilder("status= ");
            AncLogHelper.logAppended(data[6], statusBuilder, errorLogger, errorTag);
            packet.status = PacketStatus.Error;
            this.result = -1;
         } else {
            packet.status = PacketStatus.Success;
            ListenerDispatcher listenerDispatcher = this.dispatcher;
            // data[6] is always 0 on this branch, so the log line shows a zero status.
            String message = "notifySetAutoPowerOffStatus: " + ByteUtil.byteToHex(data[6]);
            listenerDispatcher.lorvevelLogger.d("LorvevelMmiListenerMgr", message);
            // Listeners are called with no arguments, and null entries are skipped.
            for (MmiListener listener : (Collection<MmiListener>) (Collection<?>) listenerDispatcher.listeners.values()) {
               if (listener != null) {
                  listener.onLocalChanged();
               }
            }
         }

      } else {
         packet.status = PacketStatus.NotSend;
         this.success = false;
         this.result = -1;
      }
   }
}
