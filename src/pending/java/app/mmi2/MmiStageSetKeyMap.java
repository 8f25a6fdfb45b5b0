package app.mmi2;

import keyaction.KeyActionStore;
import com.lorvevel.liblogger.LorvevelLogger;
import registry.KeyActionRegistry;
import app.mmi.MmiManager;
import lorvevel.listeners.ListenerManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import device.DeviceRole2;
import bytes.ByteUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Writes the stored key map. Variant 1 sends the peer form under its own name, and any other value
 * sends the local form. Both use command 2561.
 */
public final class MmiStageSetKeyMap extends MmiCommand {
    public final int variant;

    public MmiStageSetKeyMap(MmiManager mgr, int variant) {
        super(mgr);
        this.variant = variant;
        if (variant != 1) {
            this.name = "MmiStageSetKeyMap";
            this.commandId = 2561;
            this.responseId = 91;
        } else {
            this.name = "MmiStageSetPeerKeyMap";
            this.commandId = 2561;
            this.responseId = 91;
        }
    }

    @Override
    public final void buildRequest() {
        Map commandMap = this.commandMap;
        ConcurrentLinkedQueue queue = this.queue;
        int variant = this.variant;
        // Only variant 0 encodes the local map; every other value takes the peer path.
        switch (variant) {
            case 0: {
                byte[] packet;
                // The codec settings are static and shared across commands, so they are set
                // immediately before encoding.
                KeyActionStore.relay = this.relay;
                KeyActionStore.partner = MmiCommand.partnerMode;
                byte[] items = KeyActionStore.serialize(KeyActionRegistry.pendingGestures);
                // Two prefix bytes come first (the first differs per variant), then the encoded
                // items.
                packet = new byte[(items.length + 2)];
                packet[0] = (byte) 231;
                packet[1] = (byte) 242;
                System.arraycopy(items, 0, packet, 2, items.length);
                CommandPacket commandPacket = new CommandPacket((byte) 90, commandId, packet);
                queue.add(commandPacket);
                commandMap.put(name, commandPacket);
                return;
            }
            default: {
                byte[] items;
                byte[] packet;
                KeyActionStore.relay = this.relay;
                KeyActionStore.partner = MmiCommand.partnerMode;
                items = KeyActionStore.serializePeer(KeyActionRegistry.pendingGestures);
                packet = new byte[(items.length + 2)];
                packet[0] = (byte) 239;
                packet[1] = (byte) 242;
                System.arraycopy(items, 0, packet, 2, items.length);
                CommandPacket cpkt = new CommandPacket((byte) 90, this.commandId, packet);
                queue.add(cpkt);
                commandMap.put(this.name, cpkt);
            }
        }
    }

    @Override
    public final void onResponse(int commandId, byte[] packet, byte status, int responseId) {
        CommandPacket cpkt;
        int variant = this.variant;
        switch (variant) {
            case 0: {
                LorvevelLogger logger = this.logger;
                String tag = this.name;
                StringBuilder sb = new StringBuilder();
                sb.append("MmiStageSetKeyMap ");
                String relayText;
                if (relay) {
                    relayText = "Relay";
                } else {
                    relayText = "";
                }
                sb.append(relayText).append(" resp packet: ").append(ByteUtil.toHexString("", packet));
                logger.d(tag, sb.toString());
                // Only responses to 2561 are acted on; others are only logged.
                if (commandId == 2561) {
                    cpkt = (CommandPacket) commandMap.get(this.name);
                    ListenerManager listenerManager2 = this.listenerManager;
                    DeviceRole2 target;
                    if (this.relay) {
                        target = DeviceRole2.PARTNER;
                    } else {
                        target = DeviceRole2.AGENT;
                    }

                    byte command = target.getId();
                    // Listeners are told the step result for both outcomes, before the packet
                    // status is set.
                    listenerManager2.notifyStepDone(command, status);
                    if (status == 0) {
                        cpkt.status = PacketStatus.Success;
                        // Only a zero status finishes the stage.
                        this.finished = true;
                        this.resultCode = 0;
                    } else {
                        cpkt.status = PacketStatus.NotSend;
                    }
                }
                return;
            }
            default: {
                String tag = this.name;
                StringBuilder sb1 = new StringBuilder();
                sb1.append("MmiStageSetPeerKeyMap ");
                String relayText;
                if (relay) {
                    relayText = "Relay";
                } else {
                    relayText = "";
                }
                sb1.append(relayText).append(" resp packet: ");
                sb1.append(ByteUtil.toHexString("", packet));
                logger.d(tag, sb1.toString());
                // The peer form only updates packet status. It never notifies listeners or sets
                // finished.
                if (commandId == this.commandId) {
                    cpkt = (CommandPacket) commandMap.get(this.name);
                    if (status == 0) {
                        cpkt.status = PacketStatus.Success;
                    } else {
                        cpkt.status = PacketStatus.NotSend;
                    }
                }
            }
        }
    }
}
