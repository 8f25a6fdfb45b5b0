package device.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.cache.BinaryFormat;
import app.fota.Device;
import bytes.ByteUtil;
import bytes.Checksum;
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

    /**
     * The write commands of the selected blocks; first is the payload's first byte (the
     * partition, or the side).
     */
    public static List<CommandPacket> writePackets(List<PendingEntry> blocks, byte first) {
        List<byte[]> pages = new ArrayList<>();
        for (PendingEntry entry : blocks) {
            if (!entry.selected) {
                continue;
            }
            int address = (int) ByteUtil.readUInt32(entry.address);
            for (int offset = 0; offset < entry.size; offset += 256) {
                byte[] data = Arrays.copyOfRange(entry.data, offset, offset + 256);
                if (BinaryFormat.isBlank(data)) {
                    continue;
                }
                Checksum sum = new Checksum();
                sum.update(data, 0, 256);
                byte[] page = new byte[261];
                page[0] = (byte) sum.value;
                System.arraycopy(ByteUtil.intToBytes(address + offset), 0, page, 1, 4);
                System.arraycopy(data, 0, page, 5, 256);
                pages.add(page);
            }
        }
        List<CommandPacket> packets = new ArrayList<>();
        for (int i = 0; i < pages.size(); i += 4) {
            int count = Math.min(4, pages.size() - i);
            byte[] payload = new byte[2 + count * 261];
            payload[0] = first;
            payload[1] = (byte) count;
            for (int j = 0; j < count; j++) {
                System.arraycopy(pages.get(i + j), 0, payload, 2 + j * 261, 261);
            }
            CommandPacket packet = new CommandPacket(CommandPacket.TYPE_CMD, 0x0402, payload);
            packet.address = Arrays.copyOfRange(pages.get(i), 1, 5);
            packets.add(packet);
        }
        return packets;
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
