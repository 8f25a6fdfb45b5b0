/*
 * Wraps a DataPacket holding key 0xE1E0 and the given bytes in a relay packet via toDataPacket,
 * then queues it and stores it under the stage name. While the write is outstanding, the manager's
 * response timeout is raised to 5000. onResponse sets it to 2000 once any reply arrives.
 */
package app.mmi.command;

import app.mmi3.MmiManager;
import com.lorvevel.liblogger.LorvevelLogger;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import lorvevel.listeners.AncLogHelper;
import packet.DataPacket;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Writes a full NV key value (key id 0xE1E0) through a relay command.
 */
public final class WriteNvKeyCommand extends BaseStage {

    public int keyId;
    public byte[] keyData;

    public WriteNvKeyCommand(MmiManager manager, byte[] keyData) {
        super(manager);

        commandId = 3329;
        moduleId = 93;
        // sendCommandId 2561 and expectedModuleId 91 describe the inner write; commandId 3329 and
        // moduleId 93 describe the relay wrapper.
        sendCommandId = 2561;
        expectedModuleId = 91;
        relay = true;

        this.keyId = 0xe1e0;
        this.keyData = keyData;

        stopOnFail = true;
        retryLimit = 3;
    }

    @Override
    public void buildRequest() {
        ConcurrentLinkedQueue<CommandPacket> requestQueue = this.requestQueue;
        int keyId = this.keyId;
        byte[] keyData = this.keyData;
        Map<String, CommandPacket> pendingPackets = this.pendingPackets;

        DataPacket inner = new DataPacket(keyId, keyData);
        DataPacket outer = toDataPacket(inner);
        requestQueue.offer(outer);
        pendingPackets.put(stageName, outer);
        manager.responseTimeoutMs = 5000;
    }

    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int peerRole) {
        LorvevelLogger logger = this.logger;
        Map<String, CommandPacket> pendingPackets = this.pendingPackets;
        String stageName = this.stageName;
        logger.d(stageName, AncLogHelper.concat("RACE_NVKEY_WRITEFULLKEY resp status: ", status));
        CommandPacket packet = pendingPackets.get(stageName);
        // Only the status argument decides the outcome. Any nonzero value marks the packet
        // NotSend, and the timeout is reset either way.
        if (status == 0) {
            packet.status = PacketStatus.Success;
        } else {
            packet.status = PacketStatus.NotSend;
        }
        manager.responseTimeoutMs = 2000;
    }
}
