/*
 * Sends command 0xe13 with payload 0x00, 0x01 and, on a matching reply, forwards two reply bytes
 * to listeners. buildRequest raises manager.responseTimeoutMs to 10000 before queueing, and
 * onResponse sets it back to 2000 only on success.
 */
package app.mmi.command;

import lorvevel.listeners.AncLogHelper;

import app.mmi3.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

public final class SetPairingTimeoutCommand extends BaseStage {
    public final byte[] payload;

    public final byte enabled;

    public final int timeoutMs;

    public SetPairingTimeoutCommand(MmiManager manager) {
        super(manager);
        this.timeoutMs = 10000;
        this.payload = new byte[2];
        this.commandId = 0xe13;
        this.moduleId = 0x5d;
        this.enabled = 0x1;
    }

    @Override
    public void buildRequest() {
        // The payload array is a field and is rewritten on each build.
        this.payload[0] = 0x00;
        this.payload[1] = this.enabled;
        CommandPacket packet = new CommandPacket((byte) 0x5a, this.commandId, this.payload);
        this.manager.responseTimeoutMs = this.timeoutMs;
        requestQueue.offer(packet);
        pendingPackets.put(stageName, packet);
    }

    @Override
    public void onResponse(int cmdId, byte[] response, byte status, int moduleId) {
        AncLogHelper.logValue("resp status: ", status, logger, stageName);
        CommandPacket packet = (CommandPacket) pendingPackets.get(stageName);
        // Success needs this command and module, at least 21 bytes so index 20 exists, and a zero
        // at byte 7; listeners get type 0 and the bytes {0x01, response[19], response[20]}.
        if (cmdId == 0xe13 && moduleId == 0x5d && response.length > 20 && response[7] == 0) {
            byte[] payload = new byte[]{0x01, response[19], response[20]};
            this.listenerManager.notifyTypedData(response[7], payload);
            packet.status = PacketStatus.Success;
            done = true;
            result = 0;
            this.manager.responseTimeoutMs = 2000;
        } else {
            // A failed reply ends with result -1 and leaves the raised timeout in place.
            done = false;
            result = -1;
            packet.status = PacketStatus.NotSend;
        }
    }

}
