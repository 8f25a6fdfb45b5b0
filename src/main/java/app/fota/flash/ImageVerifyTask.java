package app.fota.flash;

import java.util.Arrays;

import app.fota.Device;
import bytes.ByteUtil;
import command.FotaCommand;
import command.base.BaseCommand;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Writes a pair's images (0x0402, written from its callers): the agent's blocks with side 0 and
 * the partner's with side 1 in the payload's first byte, as the single device's write does.
 */
public final class ImageVerifyTask extends BaseCommand {

    public ImageVerifyTask(Device device) {
        super(device);
        name = "22_TwsWrite";
        id = 0x0402;
        type = FotaCommand.TwsWriteFlash;
    }

    @Override
    public void buildRequest() {
        for (int side = 0; side < 2; side++) {
            for (CommandPacket request : writePackets(side == 0 ? FlashWriteTask.agentBlocks : FlashWriteTask.partnerBlocks, (byte) side)) {
                queue.offer(request);
                pending.put(ByteUtil.byteToHex((byte) side) + ByteUtil.toHexString("", request.address), request);
            }
        }
        agentSteps = pending.size();
    }

    @Override
    public void onResponse(int raceId, byte[] packet, byte status, int raceType) {
        // byte 7 the side, 8 the page count, then the pages' addresses
        if (status != 0) {
            handleStatus(status);
            return;
        }
        if (packet.length < 13) {
            return;
        }
        CommandPacket request = pending.get(ByteUtil.byteToHex(packet[7]) + ByteUtil.toHexString("", Arrays.copyOfRange(packet, 9, 13)));
        if (request != null) {
            request.status = PacketStatus.Success;
        }
    }
}
