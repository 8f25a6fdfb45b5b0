package app.mmi2;

import gesture.GestureEntry;
import keyaction.KeyActionStore;
import com.lorvevel.liblogger.LorvevelLogger;
import registry.KeyActionRegistry;
import app.mmi.MmiManager;
import lorvevel.listeners.ListenerManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import device.DeviceRole2;
import bytes.ByteUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reads settings from the device: variant 1 asks for a single on/off value, and any other value
 * asks for the key map.
 */
public final class MmiStageGetKeyMap extends MmiCommand {
    public final int variant;
    public boolean ir;

    public MmiStageGetKeyMap(MmiManager mgr, int variant) {
        super(mgr);
        this.variant = variant;
        if (variant != 1) {
            this.name = "MmiStageGetKeyMap";
            this.commandId = 2560;
            this.responseId = 91;
        } else {
            this.name = "MmiStage_IR_GetOnOff";
            this.commandId = 2560;
            this.responseId = 91;
            this.ir = true;
        }
    }

    @Override
    public final void buildRequest() {
        Map commandMap = this.commandMap;
        ConcurrentLinkedQueue queue = this.queue;
        int variant = this.variant;
        switch (variant) {
            case 0: {
                // The request is a two-byte id then a two-byte length, both in the byte order of
                // ByteUtil.shortToBytes. Variant 0 asks for 100; the other form asks for 1.
                final byte[] id = ByteUtil.shortToBytes((short) -3353);
                final byte[] lenBytes = ByteUtil.shortToBytes((short) 100);
                final byte[] payload = new byte[]{id[0], id[1], lenBytes[0], lenBytes[1]};
                CommandPacket commandPacket = new CommandPacket((byte) 90, 2560, payload);
                queue.add(commandPacket);
                commandMap.put(this.name, commandPacket);
                return;
            }
            default: {
                final byte[] id = ByteUtil.shortToBytes((short) -3344);
                final byte[] lenBytes = ByteUtil.shortToBytes((short) 1);
                final byte[] payload = new byte[]{id[0], id[1], lenBytes[0], lenBytes[1]};
                CommandPacket commandPacket = new CommandPacket((byte) 90, 2560, payload);
                queue.add(commandPacket);
                commandMap.put(this.name, commandPacket);
            }
        }
    }

    @Override
    public final void onResponse(int commandId, byte[] packet, byte status, int responseId) {
        CommandPacket cpkt;
        switch (this.variant) {
            case 0: {
                LorvevelLogger logger = this.logger;
                String tag = this.name;
                StringBuilder sb = new StringBuilder();
                sb.append("MmiStageGetKeyMap ");
                String relayText;
                if (this.relay) {
                    relayText = "Relay";
                } else {
                    relayText = "";
                }

                sb.append(relayText).append(" resp packet: ").append(ByteUtil.toHexString("", packet));
                logger.d(tag, sb.toString());
                // Responses to any other command id are only logged.
                if (commandId != 2560) {
                    return;
                }

                // The length field sits at bytes 6 and 7, so anything shorter than 8 bytes is
                // dropped without finishing the stage.
                if (packet.length < 8) {
                    return;
                }

                int length = ByteUtil.bytesToShort(packet[7], packet[6]);
                LorvevelLogger lengthLogger = this.logger;
                String lengthTag = this.name;
                StringBuilder sb1 = new StringBuilder();
                sb1.append("MmiStageGetKeyMap resp length: ").append(length);
                lengthLogger.d(lengthTag, sb1.toString());
                if (length == 0) {
                    // nothing stored on the device: fall back to the codec's list
                    this.logger.d(this.name, "It doesn't exist key action setting.");
                    // These codec fields are static and shared by every command, so they are set
                    // right before each codec call.
                    KeyActionStore.relay = this.relay;
                    KeyActionStore.partner = MmiCommand.partnerMode;
                    ArrayList<GestureEntry> map = KeyActionStore.loadDefaults();
                    // Entries are appended to the shared store. Nothing here clears it, so a
                    // repeated response adds them again.
                    for (GestureEntry entry : map) {
                        KeyActionRegistry.currentGestures.add(entry);
                    }
                    ListenerManager listenerManager2 = this.listenerManager;
                    DeviceRole2 target;
                    if (this.relay) {
                        target = DeviceRole2.PARTNER;
                    } else {
                        target = DeviceRole2.AGENT;
                    }

                    byte command = target.getId();
                    listenerManager2.notifyListUpdate(command, map);
                } else {
                    // Everything from byte 8 to the end is parsed. The length field only chooses
                    // between this branch and the fallback.
                    byte[] group = new byte[(packet.length - 8)];
                    System.arraycopy(packet, 8, group, 0, packet.length - 8);
                    KeyActionStore.relay = this.relay;
                    KeyActionStore.partner = MmiCommand.partnerMode;
                    ArrayList<GestureEntry> list = KeyActionStore.parse(group);
                    for (GestureEntry event : list) {
                        KeyActionRegistry.currentGestures.add(event);
                    }
                    ListenerManager listenerManager1 = this.listenerManager;
                    DeviceRole2 target;
                    if (this.relay) {
                        target = DeviceRole2.PARTNER;
                    } else {
                        target = DeviceRole2.AGENT;
                    }

                    byte command = target.getId();
                    listenerManager1.notifyListUpdate(command, list);
                }

                // Variant 0 finishes with result 0 without looking at status.
                cpkt = (CommandPacket) this.commandMap.get(this.name);
                cpkt.status = PacketStatus.Success;
                this.finished = true;
                this.resultCode = 0;
                return;
            }
            default: {
                LorvevelLogger logger = this.logger;
                String tag = this.name;
                StringBuilder sb = new StringBuilder().append("MmiStage_IR_GetOnOff resp packet: ");
                sb.append(ByteUtil.toHexString("", packet));
                logger.d(tag, sb.toString());
                cpkt = (CommandPacket) this.commandMap.get(this.name);
                // A valid reply is exactly 9 bytes: count 1 at bytes 6 and 7, and the value at
                // byte 8. Any other size or count leaves the stage unfinished with result -1.
                if (packet.length != 9) {
                    this.finished = false;
                    this.resultCode = -1;
                    cpkt.status = PacketStatus.NotSend;
                } else if (ByteUtil.bytesToShort(packet[7], packet[6]) != 1) {
                    this.finished = false;
                    this.resultCode = -1;
                    cpkt.status = PacketStatus.NotSend;
                } else {
                    cpkt.status = PacketStatus.Success;
                    this.finished = true;
                    this.resultCode = 0;
                    byte value = packet[8];
                    this.listenerManager.notifyIrOnOff(value);
                }
            }
        }
    }
}
