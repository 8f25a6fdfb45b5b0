package app.mmi4;

import java.util.Collection;

import lorvevel.listeners.AncLogHelper;
import mmi.MmiListener;
import mmi.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Three settings of the AB1568/AB158x MMI manager in one stage, picked by the constructor's
 * argument (written from the device controls, which queue it under this name): a byte sets the
 * share mode (module 12 through opcode 0x900, the set counterpart of MmiStageGetShareMode's 0x901),
 * a boolean switches the sidetone on or off (sub-code 7 through opcode 11394) and an int sets the
 * game mic volume (sub-code 12 through opcode 11394), the sub-codes MmiStageGetDeviceStatus reads.
 */
public final class SetGameMicVolume extends MmiStageBase {
   public final int variant;
   public final short subCode;
   public final byte value;

   public SetGameMicVolume(MmiManager manager, byte shareMode) {
      super(manager);
      this.variant = 0;
      this.subCode = 12;
      this.value = shareMode;
      this.stageName = "MmiStageSetShareMode";
      this.opcode = 0x900;
      this.ackOpcode = 91;
   }

   public SetGameMicVolume(MmiManager manager, boolean on) {
      super(manager);
      this.variant = 1;
      this.subCode = 7;
      this.value = (byte) (on ? 1 : 0);
      this.stageName = "MmiStageSetSidetoneState";
      this.opcode = 11394;
      this.ackOpcode = 91;
   }

   public SetGameMicVolume(MmiManager manager, int volume) {
      super(manager);
      this.variant = 2;
      this.subCode = 12;
      // Only the low 8 bits are sent.
      this.value = (byte) (volume & 255);
      this.stageName = "MmiStageSetGameMicVolume";
      this.opcode = 11394;
      this.ackOpcode = 91;
   }

   @Override
   public final void buildRequest() {
      byte[] payload = new byte[]{(byte) (this.subCode & 255), (byte) (this.subCode >> 8 & 255), this.value};
      CommandPacket packet = new CommandPacket((byte) 90, this.opcode, payload);
      this.queue.offer(packet);
      this.responses.put(this.stageName, packet);
   }

   /**
    * The share mode answer goes to every listener's onMaskChanged with the device status (0 is
    * success). The other two need the sub-code echoed at bytes 7 and 8 and status 0 at byte 6, then
    * report the value that was set: the sidetone state through notifyMicMode, the volume through
    * notifyVolumeChanged.
    */
   @Override
   public final void handleResponse(int responseOpcode, byte[] data, byte status, int extra) {
      AncLogHelper.logHexBytes("", data, new StringBuilder("resp packet: "), this.logger, this.stageName);
      CommandPacket packet = this.responses.get(this.stageName);
      if (this.variant == 0) {
         packet.status = status == 0 ? PacketStatus.Success : PacketStatus.NotSend;
         for (MmiListener listener : (Collection<MmiListener>) (Collection<?>) this.dispatcher.listeners.values()) {
            if (listener != null) {
               listener.onMaskChanged(status);
            }
         }
         return;
      }
      if (responseOpcode != this.opcode || data.length < 9 || data[7] != (byte) (this.subCode & 255)
            || data[8] != (byte) (this.subCode >> 8 & 255)) {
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
      if (this.variant == 1) {
         this.dispatcher.notifyMicMode(this.value);
      } else {
         this.dispatcher.notifyVolumeChanged(this.value);
      }
   }
}
