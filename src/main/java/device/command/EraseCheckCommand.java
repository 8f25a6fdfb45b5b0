package device.command;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import app.fota.Device;
import bytes.ByteUtil;
import command.FotaCommand;
import command.base.BaseCommand;
import packet2.CommandPacket;
import packet2.PacketStatus;
import race.CompareCommand;

/**
 * Second of the 155x update's image tasks (written from its callers): asks the device for the
 * SHA-256 digest of each block that is not erased (0x0431) and leaves out the blocks that already
 * hold the image. When none is left, everything up to the integrity check is dropped; when every
 * block left is erased, the erase and its state write are.
 */
public final class EraseCheckCommand extends BaseCommand {

    public EraseCheckCommand(Device device) {
        super(device);
        name = "14_ComparePartition";
        id = CompareCommand.COMPARE;
        group = 0x5D;
        type = FotaCommand.ComparePartition;
    }

    @Override
    public void buildRequest() {
        for (PendingEntry entry : pendingEntries) {
            if (entry.done) {
                continue;
            }
            CommandPacket request = new CompareCommand((byte) 0, device.otaInfo.type, entry.address, ByteUtil.intToBytes(entry.size));
            queue.offer(request);
            pending.put(ByteUtil.toHexString("", entry.address), request);
        }
    }

    @Override
    public void onResponse(int raceId, byte[] packet, byte status, int raceType) {
        // bytes 9..12 the block's address, 17..48 its digest on the device
        if (status != 0 || packet.length < 49) {
            return;
        }
        String key = ByteUtil.toHexString("", Arrays.copyOfRange(packet, 9, 13));
        CommandPacket request = pending.get(key);
        if (request == null || request.status == PacketStatus.Success) {
            return;
        }
        request.status = PacketStatus.Success;
        for (PendingEntry entry : pendingEntries) {
            if (key.equals(ByteUtil.toHexString("", entry.address))
                    && Arrays.equals(sha256(entry.data), Arrays.copyOfRange(packet, 17, 49))) {
                entry.selected = false;
            }
        }
    }

    @Override
    public boolean isCompleted() {
        if (!super.isCompleted()) {
            return false;
        }
        int toWrite = 0;
        int toErase = 0;
        for (PendingEntry entry : pendingEntries) {
            if (entry.selected) {
                toWrite++;
                if (!entry.done) {
                    toErase++;
                }
            }
        }
        partnerSteps = toErase;
        if (toWrite == 0) {
            skipType = StageType.All_stages;
        } else if (toErase == 0) {
            skipType = StageType.Erase_stages;
        }
        logger.d(name, toWrite + " blocks to write, " + toErase + " to erase");
        return true;
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
