package app.fota.stage;

import app.fota.Device;
import bytes.ByteUtil;
import command.FotaCommand;
import command.base.BaseCommand;
import java.util.Arrays;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * FOTA Get Model Name Stage - Command ID 2560
 * Queries model name from device
 */
public final class GetModelNameStage extends BaseCommand {
    public final int modelId = 0xF500;

    public GetModelNameStage(Device device) {
        super(device);
        name = "00_GetModelName";
        this.type = FotaCommand.GetModelName;
    }

    @Override
    public final void buildRequest() {
        // Both 16-bit values are split by ByteUtil.shortToBytes (low byte first), and the payload
        // is the model id bytes followed by the timeout bytes.
        byte[] modelIdBytes = ByteUtil.shortToBytes((short) modelId);
        id = 0x0A00; // 2560
        group = 0x5B; // 91
        CommandPacket request = new CommandPacket((int) 2560);
        byte[] timeoutBytes = ByteUtil.shortToBytes((short) 1000);
        request.setPayload(new byte[]{modelIdBytes[0], modelIdBytes[1], timeoutBytes[0], timeoutBytes[1]});
        queue.offer(request);
        pending.put(name, request);
    }

    @Override
    public final void onResponse(int status, byte[] payload, byte actualIndex, int seqId) {
        // The length comes from payload[2] and payload[3], with payload[3] passed first. The
        // payload needs at least 4 bytes, and at least 48 once the length passes the check below.
        short logLen = ByteUtil.bytesToShort(payload[3], payload[2]);
        logger.d(name, "resp length: " + logLen);
        CommandPacket request = (CommandPacket) pending.get(name);

        // A length over 40 counts as success: every non-null device known to the task manager is
        // resumed and the retry count is reset.
        if (logLen > 5 * 8) {
            Arrays.copyOfRange(payload, 8, 28);
            ByteUtil.bytesToString(Arrays.copyOfRange(payload, 28, 48));
            taskManager.devices.values().forEach(d -> {if (d!= null) {d.onResumed();}});
            succeeded = true;
            retries = 0;
            request.status = PacketStatus.Success;
        } else request.status = PacketStatus.NotSend;
    }
}
