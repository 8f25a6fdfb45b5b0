/*
 * Requests the battery status for one device role and passes the reply to listeners. buildRequest
 * queues a one-byte request holding the role and stores it in commandMap under the command's name.
 * onResponse looks that packet up and returns at once if it is absent, so buildRequest must run
 * first. A nonzero status clears awaitingBattery; status 2 alone also finishes with result 0 and
 * reports a zero pair status. A zero status finishes the command and then either waits for a later
 * packet or reports the role and battery bytes.
 */
package app.mmi2;

import com.lorvevel.liblogger.LorvevelLogger;
import app.mmi.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import device.DeviceRole2;

import java.util.Locale;

public final class MmiStageGetBatteryStatus extends MmiCommand {
    /**
     * Starts as the agent role's id; the constructor always replaces it with the caller's value.
     */
    public byte role = DeviceRole2.AGENT.getId();

    public MmiStageGetBatteryStatus(MmiManager mgr, byte role) {
        super(mgr);
        this.commandId = 3286;
        this.role = role;
        this.altResponseId = 91;
        this.responseId = 93;
    }

    @Override
    public final void buildRequest() {
        byte[] payload = new byte[]{this.role};
        CommandPacket commandPacket = new CommandPacket((byte) 90, this.commandId, payload);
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
        CommandPacket packet2 = (CommandPacket) this.commandMap.get(this.name);
        if (packet2 == null) {
            return;
        }

        if (status != 0) {
            if (status == 2) {
                packet2.status = PacketStatus.Success;
                this.finished = true;
                this.resultCode = 0;
                this.listenerManager.notifyPairStatus((byte) 0, (byte) 0);
            } else {
                this.finished = false;
            }

            this.awaitingBattery = false;
        } else {
            this.finished = true;
            // a type-91 packet carries no battery data; wait for the next one
            if (packet[1] == 91) {
                this.awaitingBattery = true;
            } else {
                // Byte 7 goes to listeners as the role and byte 8 as the battery value, both
                // unchanged.
                byte agentOrClient = packet[7];
                byte batteryStatus = packet[8];
                LorvevelLogger statusLogger = this.logger;
                String statusTag = this.name;
                statusLogger.d(statusTag, String.format(Locale.US, "agentOrClient: %d, batteryStatus: %d", Byte.valueOf(agentOrClient), Byte.valueOf(batteryStatus)));
                this.listenerManager.notifyPairStatus(agentOrClient, batteryStatus);
            }
        }
    }
}
