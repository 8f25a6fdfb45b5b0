/*
 * Renames the device directly. The constructor encodes the name as UTF-8 and throws an exception
 * when it exceeds 30 bytes. buildRequest prefixes the bytes with two fixed bytes and queues the
 * packet under the command's name. onResponse reports the status to listeners for the agent or
 * partner role, then marks the queued packet Success on status 0 and NotSend otherwise.
 */
package app.mmi2;

import com.lorvevel.liblogger.LorvevelLogger;
import app.mmi.MmiManager;
import lorvevel.listeners.ListenerManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import device.DeviceRole2;

import java.nio.charset.StandardCharsets;

public final class MmiStageSetDeviceName extends MmiCommand {
    public final byte[] nameBytes;

    public MmiStageSetDeviceName(MmiManager mgr, String name) throws Exception {
        super(mgr);
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        this.nameBytes = bytes;
        // The limit counts bytes, not characters: 11 characters of three UTF-8 bytes each make 33
        // bytes and are rejected, while an empty name passes.
        if (!(this.nameBytes == null || this.nameBytes.length > 30)) {
            this.commandId = 2561;
            this.responseId = 91;
        } else {
            throw new Exception("invalid device name");
        }
    }

    @Override
    public final void buildRequest() {
        // Example: a 5-byte name gives a 7-byte payload: 3, -14, then the name.
        byte[] payload = new byte[this.nameBytes.length + 2];
        payload[0] = 3;
        payload[1] = -14;
        System.arraycopy(this.nameBytes, 0, payload, 2, this.nameBytes.length);
        CommandPacket packet = new CommandPacket((byte) 90, this.commandId, payload);
        this.queue.add(packet);
        this.commandMap.put(this.name, packet);
    }

    @Override
    public final void onResponse(int commandId, byte[] packet, byte status, int responseId) {
        LorvevelLogger logger = this.logger;
        String tag = this.name;
        StringBuilder sb = new StringBuilder();
        String relayText;
        if (this.relay) {
            relayText = "Relay";
        } else {
            relayText = "";
        }

        sb.append(relayText).append(" resp status: ").append(status);
        logger.d(tag, sb.toString());
        ListenerManager listenerManager = this.listenerManager;
        DeviceRole2 target;
        if (this.relay) {
            target = DeviceRole2.PARTNER;
        } else {
            target = DeviceRole2.AGENT;
        }

        byte command = target.getId();
        // Listeners hear the raw status before the packet status is set, on success and failure
        // alike.
        listenerManager.notifyActionDone(command, status);
        CommandPacket cpkt = (CommandPacket) this.commandMap.get(this.name);
        if (status == 0) {
            cpkt.status = PacketStatus.Success;
        } else {
            cpkt.status = PacketStatus.NotSend;
        }
    }
}
