package app.mmi.command;

import app.fota.data.FirmwareVersion;
import app.mmi3.MmiManager;
import device.DeviceRole2;
import packet.DataPacket;
import packet.ModePacket;
import packet2.CommandPacket;
import packet2.PacketStatus;
import keyaction.KeyActionStore;
import registry.KeyActionRegistry;
import gesture.GestureEntry;
import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.ListenerManager;
import bytes.ByteUtil;
import com.lorvevel.liblogger.LorvevelLogger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * mode picks the query: 1 to 5 as named in the constructor. 0 and any other value use id 3590;
 * above 5 they build an empty request and are parsed by the IR branch.
 */
public final class MmiQueryStage extends BaseStage {
   public final int mode;

   public MmiQueryStage(MmiManager manager, int mode) {
      super(manager);
      this.mode = mode;
      if (mode == 1) {
         this.stageName = "GetAvaDst";
         this.commandId = 3328;
         this.moduleId = 91;
      } else if (mode == 2) {
         this.stageName = "GetGameMode";
         this.commandId = 2305;
         this.moduleId = 91;
      } else if (mode == 3) {
         this.stageName = "MmiStageGetKeyActionFromRamRelay";
         this.commandId = 3329;
         this.moduleId = 93;
         // Relayed query. Responses are matched against the inner id 2571, not packetId.
         this.sendCommandId = 2571;
         this.expectedModuleId = 93;
         this.relay = true;
      } else if (mode == 4) {
         this.stageName = "MmiStageGetShareMode";
         this.commandId = 5121;
         this.moduleId = 91;
      } else if (mode == 5) {
         this.stageName = "MmiStage_IR_GetOnOff";
         this.commandId = 11281;
         this.moduleId = 91;
      } else {
         this.commandId = 3590;
         this.moduleId = 91;
      }
   }

   @Override
   public final void buildRequest() {
      Map responses = this.pendingPackets;
      ConcurrentLinkedQueue queue = this.requestQueue;
      CommandPacket emptyPacket;
      switch(this.mode) {
      case 0:
         // Payload is 00 0B 01. The response must echo 11 at byte 7 to be accepted.
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         stream.write(0);
         stream.write(11);
         stream.write(1);
         byte[] ancPayload = stream.toByteArray();
         CommandPacket ancPacket = new CommandPacket((byte)90, this.commandId, ancPayload);
         queue.offer(ancPacket);
         responses.put(this.stageName, ancPacket);
         break;
      case 1:
         // Mode 1 uses a ModePacket. Its response branch never updates this packet's status.
         ModePacket modePacket = new ModePacket(1);
         queue.offer(modePacket);
         responses.put(this.stageName, modePacket);
         break;
      case 2:
         // The response repeats this 6 at byte 6 before the game mode at byte 9 is read.
         byte[] gameModePayload = ByteUtil.shortToBytes((short)6);
         CommandPacket gameModePacket = new CommandPacket((byte)90, 2305, gameModePayload);
         queue.offer(gameModePacket);
         responses.put(this.stageName, gameModePacket);
         break;
      case 3:
         // The 2571 command is wrapped for relay. handleResponse checks secondaryId, not the outer
         // 3329.
         CommandPacket keyActionPacket = new CommandPacket((byte)90, 2571, (byte[])null);
         DataPacket relayPacket = this.toDataPacket(keyActionPacket);
         queue.offer(relayPacket);
         responses.put(this.stageName, relayPacket);
         break;
      case 4:
         emptyPacket = new CommandPacket((byte)90, this.commandId, (byte[])null);
         queue.offer(emptyPacket);
         responses.put(this.stageName, emptyPacket);
         break;
      default:
         emptyPacket = new CommandPacket((byte)90, this.commandId, (byte[])null);
         queue.offer(emptyPacket);
         responses.put(this.stageName, emptyPacket);
      }

   }

   @Override
   public final void onResponse(int id, byte[] packet, byte status, int type) {
      switch(this.mode) {
      case 0:
         boolean completedValue = false;
         CommandPacket ancPacket = (CommandPacket)this.pendingPackets.get(this.stageName);
         // A response of 7 bytes or fewer, or one without 11 at byte 7, fails with resultCode -1.
         if (packet.length <= 7 || packet[7] != 11) {
            this.done = completedValue;
            this.result = -1;
            ancPacket.status = PacketStatus.NotSend;
         } else {
            AncLogHelper.logValue("MmiStageAncOff resp status: ", status, this.logger, this.stageName);
            this.listenerManager.notifyActive(status);
            if (status == 0) {
               ancPacket.status = PacketStatus.Success;
            } else {
               ancPacket.status = PacketStatus.NotSend;
            }
         }
         break;
      case 1:
         ArrayList versions = new ArrayList();

         // Version pairs start at byte 6, and a trailing odd byte is dropped. An 11-byte packet
         // gives pairs at 6 and 8 and ignores byte 10.
         for(int offset = 6; offset < packet.length - 1; offset += 2) {
            FirmwareVersion version = new FirmwareVersion();
            version.majorVersion = packet[offset];
            version.minorVersion = packet[offset + 1];
            versions.add(version);
         }

         Iterator versionIterator = versions.iterator();

         // the entry whose first byte is 5 stands for the partner
         FirmwareVersion partner;
         // The first entry with major byte 5 wins. partner stays null when none matches.
         while(true) {
            if (versionIterator.hasNext()) {
               FirmwareVersion candidate = (FirmwareVersion)versionIterator.next();
               if (candidate.majorVersion != 5) {
                  continue;
               }

               partner = candidate;
               break;
            }

            partner = null;
            break;
         }

         if (partner == null) {
            String name = this.stageName;
            this.logger.d(name, "partner not existing");
         }

         MmiManager mmiManager = this.manager;
         // Assigned even when null, which clears any earlier partner.
         mmiManager.partnerDevice = partner;
         ListenerManager controller = mmiManager.mmiController;
         if (partner != null) {
            controller.notifyFlagChanged(true);
         } else {
            controller.notifyFlagChanged(false);
         }
         break;
      case 2:
         AncLogHelper.logHexBytes("", packet, new StringBuilder("resp packet: "), this.logger, this.stageName);
         // Responses with other ids are only logged.
         if (id != this.commandId) {
            return;
         }

         CommandPacket gameModePacket = (CommandPacket)this.pendingPackets.get(this.stageName);
         // Needs at least 9 bytes with a zero status at byte 8. The mode byte at 9 is read only if
         // present.
         if (packet.length > 8 && packet[8] == 0) {
            this.done = true;
            gameModePacket.status = PacketStatus.Success;
            if (packet[6] == 6 && packet.length > 9) {
               byte gameMode = packet[9];
               this.listenerManager.notifyStatus(gameMode);
            }
         } else {
            this.done = false;
            gameModePacket.status = PacketStatus.Error;
         }
         break;
      case 3:
         LorvevelLogger keyActionLogger = this.logger;
         String keyActionStage = this.stageName;
         StringBuilder keyActionLog = new StringBuilder("MmiStageGetKeyActionFromRam ");
         String relaySuffix;
         if (this.relay) {
            relaySuffix = "Relay";
         } else {
            relaySuffix = "";
         }

         AncLogHelper.logPacket(keyActionLog, relaySuffix, " resp packet: ", "", packet, keyActionLogger, keyActionStage);
         // Only the inner command's id completes this stage.
         if (id != this.sendCommandId) {
            return;
         }

         // Six bytes or fewer means no stored settings, so the store's default entries are
         // reported instead.
         if (packet.length <= 6) {
            this.logger.d(this.stageName, "It doesn't exist key action setting.");
            // These static fields are written just before the store is read. The last stage to run
            // here decides their values.
            boolean relayFlag = this.relay;
            boolean partnerFlag = BaseStage.isPartner;
            KeyActionStore.relay = relayFlag;
            KeyActionStore.partner = partnerFlag;
            ArrayList defaultEntries = KeyActionStore.loadDefaults();
            Iterator defaultIterator = defaultEntries.iterator();

            while(defaultIterator.hasNext()) {
               GestureEntry entry = (GestureEntry)defaultIterator.next();
               // Appended to the shared registry without clearing it first.
               KeyActionRegistry.currentGestures.add(entry);
            }

            // Relayed results are reported for the partner role, direct ones for the agent.
            this.listenerManager.notifyListUpdate((this.relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(), defaultEntries);
         } else {
            // Settings are everything after the 6-byte header. A 10-byte packet yields 4 setting
            // bytes.
            byte[] settings = new byte[packet.length - 6];
            System.arraycopy(packet, 6, settings, 0, packet.length - 6);
            boolean relayFlag = this.relay;
            boolean partnerFlag = BaseStage.isPartner;
            KeyActionStore.relay = relayFlag;
            KeyActionStore.partner = partnerFlag;
            ArrayList restoredEntries = KeyActionStore.parse(settings);
            Iterator restoredIterator = restoredEntries.iterator();

            while(restoredIterator.hasNext()) {
               GestureEntry entry = (GestureEntry)restoredIterator.next();
               KeyActionRegistry.currentGestures.add(entry);
            }

            this.listenerManager.notifyListUpdate((this.relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(), restoredEntries);
         }

         ((CommandPacket)this.pendingPackets.get(this.stageName)).status = PacketStatus.Success;
         // Both branches count as success, including the defaults path.
         this.done = true;
         this.result = 0;
         break;
      case 4:
         String shareModeStage = this.stageName;
         StringBuilder shareModeLog = new StringBuilder();
         shareModeLog.append("resp packet: ");
         String hex = ByteUtil.toHexString("", packet);
         shareModeLog.append(hex);
         this.logger.d(shareModeStage, shareModeLog.toString());
         if (id != this.commandId) {
            return;
         } else {
            CommandPacket shareModePacket = (CommandPacket)this.pendingPackets.get(this.stageName);
            // Needs status at byte 6 and the mode at byte 7, so at least 8 bytes.
            if (packet.length <= 7) {
               shareModePacket.status = PacketStatus.Error;
               this.result = -1;
               return;
            }

            if (packet[6] != 0) {
               String errorStage = this.stageName;
               StringBuilder statusLog = new StringBuilder("status= ");
               AncLogHelper.logAppended(packet[6], statusLog, this.logger, errorStage);
               shareModePacket.status = PacketStatus.Error;
               this.result = -1;
               return;
            }

            shareModePacket.status = PacketStatus.Success;
            byte shareMode = packet[7];
            this.listenerManager.notifyShareModeState(shareMode);
         }
         break;
      default:
         // Reached for mode 5 and for any mode above 5.
         LorvevelLogger irLogger = this.logger;
         String irStage = this.stageName;
         AncLogHelper.logHexBytes("", packet, new StringBuilder("MmiStage_IR_GetOnOff resp packet: "), irLogger, irStage);
         CommandPacket irPacket = (CommandPacket)this.pendingPackets.get(this.stageName);
         // Only an exact 7-byte response is accepted. The state is its last byte.
         if (packet.length != 7) {
            this.done = false;
            this.result = -1;
            irPacket.status = PacketStatus.NotSend;
            return;
         }

         irPacket.status = PacketStatus.Success;
         this.done = true;
         this.result = 0;
         byte irState = packet[6];
         this.listenerManager.notifyIrOnOff(irState);
      }

   }
}
