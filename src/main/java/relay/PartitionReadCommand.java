/*
 * Erases the partner's image blocks by relaying 0x0404 inside 0x0D01, one request per selected
 * block not yet done. execute queues each relay packet and stores a placeholder in commandMap
 * under the block's address in hex. parseResponse rebuilds that key from the address the partner
 * echoes, marks the placeholder Success and flags the matching entries done, so a later execute
 * skips those blocks.
 */
package relay;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import app.fota2.FotaOpcode;
import bytes.ByteUtil;
import command.base.BaseCommand;
import device.DeviceRole2;
import fota.manager.FotaManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Erases the blocks of the partner's image through the relay (0x0404 inside 0x0D01, written from
 * its callers): one erase per block, with the partition's type and role, the block's address and
 * its size; matched by the address the partner echoes.
 */
public final class PartitionReadCommand extends BaseCommand {

    public PartitionReadCommand(FotaManager manager) {
        super(manager);
        name = "11_EraseFlashPartitionRelay";
        commandId = 0x0D01;
        responseType = 0x5D;
        relayCommandId = 0x0404;
        relayResponseType = 0x5D;
        isRelay = true;
        fotaOpcode = FotaOpcode.TwsErasePartition;
    }

    @Override
    public void execute() {
        refreshEntries();
        for (PendingEntry entry : manager.partnerEntries) {
            if (!entry.selected || entry.done) {
                continue;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Payload is the descriptor count, then for each descriptor its type, role, the block
            // address and the size from intToBytes; with two descriptors, address and size appear
            // twice.
            out.write(partitionDescriptors.length);
            for (int i = 0; i < partitionDescriptors.length; i++) {
                out.write(partitionDescriptors[i].type);
                out.write(partitionDescriptors[i].role);
                out.writeBytes(entry.address);
                out.writeBytes(ByteUtil.intToBytes(entry.size));
            }
            commandQueue.offer(toRelayPacket(new CommandPacket(CommandPacket.TYPE_CMD, 0x0404, out.toByteArray())));
            // The key must come from the same toHexString call that parseResponse uses. Two blocks
            // with the same address share one key.
            commandMap.put(ByteUtil.toHexString("", entry.address), new CommandPacket(CommandPacket.TYPE_CMD, 0x0404, null));
        }
        // The partner's count is the number of keys in commandMap after the loop.
        partCounts[DeviceRole2.PARTNER.getId()] = commandMap.size();
    }

    @Override
    public PacketStatus parseResponse(int raceId, byte[] packet, byte status, int raceType) {
        // the partner's response: bytes 10..13 the erased block's address
        if (status != 0 || packet.length < 14) {
            // A zero status on a packet shorter than 14 bytes is passed on as 1, not 0.
            return handleStatus(status == 0 ? (byte) 1 : status);
        }
        String key = ByteUtil.toHexString("", Arrays.copyOfRange(packet, 10, 14));
        CommandPacket request = commandMap.get(key);
        if (request == null) {
            // An echoed address with no request is reported as Sent, not Error.
            return PacketStatus.Sent;
        }
        request.status = PacketStatus.Success;
        // Every entry with this address is flagged done, not just the first.
        for (PendingEntry entry : manager.partnerEntries) {
            if (key.equals(ByteUtil.toHexString("", entry.address))) {
                entry.done = true;
            }
        }
        return request.status;
    }
}
