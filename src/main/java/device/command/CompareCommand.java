package device.command;

import java.io.IOException;

import app.fota.Device;
import bytes.ByteUtil;
import command.FotaCommand;
import command.FotaResult;
import command.base.BaseCommand;
import packet2.CommandPacket;
import packet2.PacketStatus;
import racecmd.EraseStatusCommand;

/**
 * First of the 155x update's image tasks (written from its callers): reads the image into its
 * 4 KB blocks and asks the device which of them are erased (0x0433, one bit per block). When all
 * are, the compare, the erase and its state write are dropped; when the first is, only the
 * compare (nothing of this image was written before).
 */
public final class CompareCommand extends BaseCommand {

    public CompareCommand(Device device) {
        super(device);
        name = "13_GetEraseStatus";
        id = EraseStatusCommand.ERASE_STATUS;
        group = 0x5D;
        type = FotaCommand.GetEraseStatus;
    }

    @Override
    public void buildRequest() {
        pendingEntries.clear();
        int address = (int) ByteUtil.readUInt32(device.otaInfo.address);
        try {
            pendingEntries.addAll(blocksOf(device.binStream, address));
        } catch (IOException e) {
            logger.e(e);
            result = FotaResult.EXCEPTION;
            failed = true;
            return;
        }
        byte[] length = ByteUtil.intToBytes(pendingEntries.size() * 4096);
        CommandPacket request = new EraseStatusCommand((byte) 0, device.otaInfo.type, ByteUtil.intToBytes(address), length);
        queue.offer(request);
        pending.put(name, request);
    }

    @Override
    public void onResponse(int raceId, byte[] packet, byte status, int raceType) {
        // bytes 17..18 the length of the bit field that follows, one bit per block, first block in
        // the high bit
        if (status != 0 || packet.length < 19) {
            handleStatus(status == 0 ? (byte) 1 : status);
            return;
        }
        int erased = 0;
        for (int i = 0; i < pendingEntries.size(); i++) {
            int at = 19 + i / 8;
            boolean isErased = at < packet.length && (packet[at] & (0x80 >> (i % 8))) != 0;
            pendingEntries.get(i).done = isErased;
            if (isErased) {
                erased++;
            }
        }
        logger.d(name, erased + " of " + pendingEntries.size() + " blocks erased");
        if (erased == pendingEntries.size()) {
            skipType = StageType.CompareErase_stages;
        } else if (pendingEntries.get(0).done) {
            skipType = StageType.Compare_stages;
        }
        pending.get(name).status = PacketStatus.Success;
    }
}
