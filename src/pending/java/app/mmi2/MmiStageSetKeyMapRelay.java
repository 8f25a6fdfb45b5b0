package app.mmi2;

import keyaction.KeyActionStore;
import com.lorvevel.liblogger.LorvevelLogger;
import registry.KeyActionRegistry;
import app.mmi.MmiManager;
import lorvevel.listeners.ListenerManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import device.DeviceRole2;
import packet.DataPacket;
import bytes.ByteUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Relay counterpart of MmiStageSetKeyMap: the same payloads go out under relayCommandId, wrapped
 * by wrapRelay. Both variants share all ids and differ only in name and payload.
 */
public final class MmiStageSetKeyMapRelay extends MmiCommand {
    public final int variant;

    public MmiStageSetKeyMapRelay(MmiManager mgr, int variant) {
        super(mgr);
        this.variant = variant;
        if (variant != 1) {
            this.name = "MmiStageSetKeyMapRelay";
            this.commandId = 3329;
            this.responseId = 93;
            this.relayCommandId = 2561;
            this.relayResponseId = 91;
            this.relay = true;
        } else {
            this.name = "MmiStageSetPeerKeyMapRelay";
            this.commandId = 3329;
            this.responseId = 93;
            this.relayCommandId = 2561;
            this.relayResponseId = 91;
            this.relay = true;
        }
    }

    @Override
    public final void buildRequest() {
        Map commandMap = this.commandMap;
        ConcurrentLinkedQueue queue = this.queue;
        int variant = this.variant;
        byte[] packet;
        // Only variant 0 sends the local map; any other value sends the peer form.
        switch (variant) {
            case 0: {
                byte[] items;
                // The codec settings are static and shared across commands, so they are set right
                // before encoding.
                KeyActionStore.relay = this.relay;
                KeyActionStore.partner = MmiCommand.partnerMode;
                items = KeyActionStore.serialize(KeyActionRegistry.pendingGestures);
                packet = new byte[(items.length + 2)];
                packet[0] = (byte) 231;
                packet[1] = (byte) 242;
                System.arraycopy(items, 0, packet, 2, items.length);
                CommandPacket commandPacket = new CommandPacket((byte) 90, relayCommandId, packet);
                // The wrapped packet, not the inner one, is queued and stored under name.
                DataPacket rpacket = wrapRelay(commandPacket);
                queue.add(rpacket);
                commandMap.put(name, rpacket);
                return;
            }
            default: {
                byte[] items;
                KeyActionStore.relay = this.relay;
                KeyActionStore.partner = MmiCommand.partnerMode;
                items = KeyActionStore.serializePeer(KeyActionRegistry.pendingGestures);
                packet = new byte[(items.length + 2)];
                packet[0] = (byte) 239;
                packet[1] = (byte) 242;
                System.arraycopy(items, 0, packet, 2, items.length);
                CommandPacket commandPacket = new CommandPacket((byte) 90, relayCommandId, packet);
                DataPacket rpacket = this.wrapRelay(commandPacket);
                queue.add(rpacket);
                commandMap.put(this.name, rpacket);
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
                // This form matches 2561, the relay id. The peer form below matches
                // this.commandId, 3329.
                if (commandId == 2561) {
                    cpkt = (CommandPacket) commandMap.get(this.name);
                    ListenerManager listenerManager2 = this.listenerManager;
                    DeviceRole2 target;
                    // relay is set in the constructor, so this reports for PARTNER unless it is
                    // changed afterwards.
                    if (this.relay) {
                        target = DeviceRole2.PARTNER;
                    } else {
                        target = DeviceRole2.AGENT;
                    }

                    byte command = target.getId();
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
                // The peer form never notifies listeners or sets finished; only the packet status
                // changes.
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
