package app.mmi2;

import com.lorvevel.liblogger.LorvevelLogger;
import app.mmi.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * A one-shot info request that widens the manager's response timeout while it waits.
 */
public final class MmiStageGetDeviceInfo extends MmiCommand {
    public final int timeout;
    public final byte[] payload = new byte[2];
    public final byte subCommand;

    public MmiStageGetDeviceInfo(MmiManager mgr) {
        super(mgr);
        this.timeout = 10000;
        this.commandId = 3603;
        this.responseId = 93;
        this.subCommand = 1;
    }

    @Override
    public final void buildRequest() {
        // The payload is always 0 followed by subCommand, i.e. [0, 1].
        this.payload[0] = 0;
        this.payload[1] = this.subCommand;
        CommandPacket commandPacket = new CommandPacket((byte) 90, this.commandId, this.payload);
        // The timeout goes to 10000 before queueing. It is put back to 2000 only on an accepted
        // 21-byte reply, so any other outcome leaves it at 10000.
        manager.timeoutMs = this.timeout;
        this.queue.add(commandPacket);
        this.commandMap.put(this.name, commandPacket);
    }

    @Override
    public final void onResponse(int commandId, byte[] packet, byte status, int responseId) {
        LorvevelLogger logger = this.logger;
        String tag = this.name;
        StringBuilder sb1 = new StringBuilder();
        sb1.append("resp status: ").append(status);
        logger.d(tag, sb1.toString());
        if (commandId != 3603) {
            return;
        }

        if (responseId != 93) {
            return;
        }

        // Replies of any other length, or with a non-zero byte 7, leave the stage unfinished.
        if (packet.length == 21) {
            byte cmd = packet[7];
            if (cmd != 0) {
                return;
            }
            // Listeners get 1 followed by the last two bytes of the reply.
            byte[] data = new byte[]{1, packet[19], packet[20]};
            this.listenerManager.notifyTypedData(cmd, data);
            CommandPacket cpkt = (CommandPacket) this.commandMap.get(this.name);
            cpkt.status = PacketStatus.Success;
            this.finished = true;
            this.resultCode = 0;
            manager.timeoutMs = 2000;
        }
    }
}
