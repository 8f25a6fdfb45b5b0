/*
 * Sends a ping carrying the payload {1, clientId} and stores the pending packet under the key
 * "FotaStageTwsPing" rather than the stage name. A zero reply index marks the packet Success and
 * resets the static pingCounter, but only when the packet was not already Success. Non-zero
 * indexes leave the packet status untouched.
 */
package app.fota.stage;

import app.fota.Device;
import command.base.BaseCommand;
import device.DeviceRole2;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * TWS Ping Stage - Command ID 7195
 */
public final class TwsPingStage extends BaseCommand {
    public byte clientId = DeviceRole2.AGENT.getId();
    /**
     * Shared by every instance; this class only ever resets it to 0.
     */
    public static final AtomicInteger pingCounter = new AtomicInteger(0);

    public TwsPingStage(Device device, byte id) {
        super(device);
        this.id = 0x1C1B; // 7195
        this.clientId = id;
        group = 0x5D; // 93
    }

    @Override
    public final void buildRequest() {
        CommandPacket req = new CommandPacket((byte) 0x5A, 0x1C1B, null);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        
        buffer.write(1);
        buffer.write(clientId);

        req.setPayload(buffer.toByteArray());
        queue.offer(req);
        pending.put("FotaStageTwsPing", req);
    }

    @Override
    public final void onResponse(int status, byte[] payload, byte actualIndex, int seqId) {
        logger.d("FotaStageTwsPing", "RACE_FOTA_PING resp status: " + actualIndex);
        if (actualIndex != 0) return;
        
        CommandPacket packet = (CommandPacket) pending.get("FotaStageTwsPing");
        if (packet.status != PacketStatus.Success) {
            pingCounter.set(0);
            packet.status = PacketStatus.Success;
        }
    }
}
