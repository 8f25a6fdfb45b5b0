package device.command;

import java.util.Arrays;

import app.fota.Device;
import bytes.ByteUtil;
import command.FotaCommand;
import command.base.BaseCommand;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Writes the selected blocks of the 155x update's image (0x0402, written from its callers): 256
 * byte pages, four to a command, each with its checksum and address; blank pages are not sent.
 * The device answers with the addresses it wrote.
 */
public final class CommitTask extends BaseCommand {

    public CommitTask(Device device) {
        super(device);
        name = "15_WriteFlash";
        id = 0x0402;
        type = FotaCommand.WriteFlash;
    }

    @Override
    public void buildRequest() {
        for (CommandPacket request : writePackets(pendingEntries, device.otaInfo.type)) {
            queue.offer(request);
            pending.put(ByteUtil.toHexString("", request.address), request);
        }
        agentSteps = pending.size();
    }

    @Override
    public void onResponse(int raceId, byte[] packet, byte status, int raceType) {
        // byte 8 the page count, then the pages' addresses; the first names the command
        if (status != 0) {
            handleStatus(status);
            return;
        }
        if (packet.length < 13 || packet[8] == 0) {
            return;
        }
        CommandPacket request = pending.get(ByteUtil.toHexString("", Arrays.copyOfRange(packet, 9, 13)));
        if (request != null) {
            request.status = PacketStatus.Success;
        }
    }
}
