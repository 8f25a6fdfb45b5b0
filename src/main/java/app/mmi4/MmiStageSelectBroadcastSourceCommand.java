/*
 * Sends a select-broadcast-source command to the agent and reports the device's answer. The
 * payload is a byte array from the caller followed by two flag bytes. buildRequest builds and
 * enqueues the packet and stores it under the stage name. handleResponse finds it there to mark it
 * Success or NotSend and, on success, calls notifyDeviceStatus with the agent role.
 */
package app.mmi4;

import device.DeviceRole2;
import java.io.ByteArrayOutputStream;
import lorvevel.listeners.AncLogHelper;
import mmi.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import bytes.ByteUtil;

public final class MmiStageSelectBroadcastSourceCommand extends MmiStageBase {
   public final byte firstFlag;
   public final byte secondFlag;
   public final DeviceRole2 role;
   public final byte[] payload;

   public MmiStageSelectBroadcastSourceCommand(MmiManager manager, byte[] payload, byte firstFlag, byte secondFlag) {
      super(manager);
      this.opcode = 8705;
      this.payload = payload;
      this.firstFlag = firstFlag;
      this.secondFlag = secondFlag;
      this.stageName = "MmiStageSelectLeAudioBroadcastSource";
      this.role = DeviceRole2.AGENT;
   }

   @Override
   public final void buildRequest() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      byte[] source = this.payload;

      // The payload is written in reverse byte order.
      for(int index = source.length - 1; index >= 0; --index) {
         stream.write(source[index]);
      }

      // For payload {1, 2, 3} and flags 7 and 8, the request data is {3, 2, 1, 7, 8}. An empty
      // payload leaves just the two flags.
      stream.write(this.firstFlag);
      stream.write(this.secondFlag);
      byte[] requestData = stream.toByteArray();
      CommandPacket packet = new CommandPacket((byte)90, this.opcode, requestData);
      this.queue.offer(packet);
      this.responses.put(this.stageName, packet);
   }

   @Override
   public final void handleResponse(int responseOpcode, byte[] data, byte status, int extra) {
      AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(data[3], data[2]), this.logger, this.stageName);
      CommandPacket packet = (CommandPacket)this.responses.get(this.stageName);
      // Only the status byte decides the outcome. The length read from data[2] and data[3] is
      // logged but not checked.
      if (status == 0) {
         this.success = true;
         this.result = 0;
         packet.status = PacketStatus.Success;
         this.dispatcher.notifyDeviceStatus(this.role, status);
      } else {
         this.success = false;
         this.result = -1;
         packet.status = PacketStatus.NotSend;
      }

   }
}
