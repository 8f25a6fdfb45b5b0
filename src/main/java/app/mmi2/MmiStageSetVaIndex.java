/*
 * Depending on variant, either reads a role's text from the device or relays a one-byte index.
 * Variant 1 sets relay mode with outer command 3329 and inner command 2561. It sends a three-byte
 * inner payload ending in the index through wrapRelay and reports the status for the partner role.
 * The direct form sends the one-byte value under command 7175. On a zero status it reads a
 * length-prefixed text from the reply and reports it for the agent or partner role.
 */
package app.mmi2;

import com.lorvevel.liblogger.LorvevelLogger;
import app.mmi.MmiManager;
import lorvevel.listeners.ListenerManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import device.DeviceRole2;
import packet.DataPacket;
import bytes.ByteUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class MmiStageSetVaIndex extends MmiCommand {
    public final int variant;
    /**
     * Holds the caller's va byte in both constructor branches; the earlier assignment in each
     * branch is replaced right away.
     */
    public byte role;

    public MmiStageSetVaIndex(MmiManager mgr, byte va, int variant) {
        super(mgr);
        this.variant = variant;
        if (variant != 1) {
            this.role = DeviceRole2.AGENT.getId();
            // The name is also the key under which the request is stored in commandMap.
            this.name = "00_GetFwVersion";
            this.commandId = 7175;
            this.role = va;
            this.responseId = 93;
        } else {
            this.role = 0;
            this.commandId = 3329;
            this.responseId = 93;
            this.role = va;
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
        byte role = this.role;
        // Only variant 1 takes the relay path below. Every other value builds a direct request.
        switch (variant == 1 ? 1 : 0) {
            case 0: {
                final byte[] payload = new byte[]{role};
                CommandPacket commandPacket = new CommandPacket((byte) 90, this.commandId, payload);
                queue.add(commandPacket);
                commandMap.put(this.name, commandPacket);
                return;
            }
            default: {
                // Inner payload: two fixed bytes, then the role value, three bytes in all.
                final byte[] payload = new byte[]{-22, -14, role};
                CommandPacket commandPacket = new CommandPacket((byte) 90, this.relayCommandId, payload);
                DataPacket rpacket = this.wrapRelay(commandPacket);
                queue.add(rpacket);
                commandMap.put(this.name, rpacket);
            }
        }
    }

    @Override
    public final void onResponse(int commandId, byte[] packet, byte status, int responseId) {
        CommandPacket cpkt;
        switch (this.variant == 1 ? 1 : 0) {
            case 0: {
                LorvevelLogger logger = this.logger;
                String tag = this.name;
                logger.d(tag, "resp status: " + status);
                cpkt = (CommandPacket) this.commandMap.get(this.name);
                // A nonzero status marks NotSend and returns before the reply is parsed; this
                // branch never sets finished.
                if (status != 0) {
                    cpkt.status = PacketStatus.NotSend;
                    return;
                }

                cpkt.status = PacketStatus.Success;
                // packet[7] holds the role, packet[8] the length of the text that follows
                if (packet.length < 9) {
                    return;
                }
                byte cmd = packet[7];
                byte name_len = packet[8];
                // Masking reads the length as 0 to 255, so a stored byte of -56 means 200.
                int nameLength = name_len & 0xFF;
                // Example: a 14-byte reply with length 5 copies bytes 9 to 13; a length of 6
                // exceeds the 5 bytes present and nothing is reported.
                if (nameLength != 0 && nameLength <= packet.length - 9) {
                    byte[] name = new byte[nameLength];
                    System.arraycopy(packet, 9, name, 0, nameLength);
                    // A role byte matching neither the agent id nor the partner id is dropped
                    // without notice.
                    if (cmd == DeviceRole2.AGENT.getId()) {
                        this.listenerManager.notifyRoleString(DeviceRole2.AGENT, ByteUtil.bytesToString(name));
                    } else if (cmd == DeviceRole2.PARTNER.getId()) {
                        this.listenerManager.notifyRoleString(DeviceRole2.PARTNER, ByteUtil.bytesToString(name));
                    }
                }
                return;
            }
            default: {
                LorvevelLogger logger = this.logger;
                String tag = this.name;
                StringBuilder sb1 = new StringBuilder();
                sb1.append("MmiStageSetVaIndex ");
                String relayText;
                if (this.relay) {
                    relayText = "Relay";
                } else {
                    relayText = "";
                }

                sb1.append(relayText).append(" resp status: ").append(status);
                logger.d(tag, sb1.toString());
                ListenerManager listenerManager2 = this.listenerManager;
                DeviceRole2 target;
                if (this.relay) {
                    target = DeviceRole2.PARTNER;
                } else {
                    target = DeviceRole2.AGENT;
                }

                byte command = target.getId();
                listenerManager2.notifyResult(command, status);
                cpkt = (CommandPacket) this.commandMap.get(this.name);
                // The relay branch marks success and finishes with result 0 whatever the status;
                // the status reaches listeners only through notifyResult.
                cpkt.status = PacketStatus.Success;
                this.finished = true;
                this.resultCode = 0;
            }
        }
    }
}
