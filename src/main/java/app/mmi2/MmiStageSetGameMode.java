/*
 * Turns a mode on or off with a two-byte request and reports the outcome to every listener.
 * onResponse judges success by byte 6 of the reply rather than by the status argument, which is
 * only logged.
 */
package app.mmi2;

import com.lorvevel.liblogger.LorvevelLogger;
import app.mmi.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

import java.io.ByteArrayOutputStream;

public final class MmiStageSetGameMode extends MmiCommand {
    public final boolean enabled;

    public MmiStageSetGameMode(MmiManager mgr, boolean enabled) {
        super(mgr);
        this.enabled = enabled;
        this.commandId = 4353;
        this.responseId = 91;
    }

    @Override
    public final void buildRequest() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The two payloads differ only in the first byte, which selects on or off.
        if (enabled) {
            stream.write(-92);
            stream.write(0);
        } else {
            stream.write(-91);
            stream.write(0);
        }

        byte[] payload = stream.toByteArray();
        CommandPacket packet = new CommandPacket((byte) 90, this.commandId, payload);
        this.queue.add(packet);
        this.commandMap.put(this.name, packet);
    }

    @Override
    public final void onResponse(int commandId, byte[] packet, byte status, int responseId) {
        // A reply must hold at least 7 bytes, since byte 6 is read first.
        byte err = packet[6];
        LorvevelLogger logger = this.logger;
        String tag = this.name;
        StringBuilder sb = new StringBuilder();
        sb.append("MmiStageSetGameMode resp status: ").append(status);
        logger.d(tag, sb.toString());
        CommandPacket cpkt = (CommandPacket) this.commandMap.get(this.name);
        if (err == 0) {
            this.listenerManager.notifyAllEnabled(enabled);
            cpkt.status = PacketStatus.Success;
        } else {
            // On failure, listeners are told the opposite of the requested state, and the packet
            // status and finished flag are left as they were.
            this.listenerManager.notifyAllEnabled(!enabled);
        }
    }
}
