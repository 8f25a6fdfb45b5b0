package app.fota.flash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.fota.Device;
import bytes.ByteUtil;
import command.FotaCommand;
import command.FotaResult;
import command.base.BaseCommand;
import packet2.CommandPacket;
import packet2.PacketStatus;
import race.CompareCommand;

/**
 * Erases the blocks of a pair's update on both sides (0x0432, one block of each side per
 * command; written from its callers). It reads the agent's image (the left stream) and the
 * partner's (the right stream) into their blocks, which ImageVerifyTask then writes.
 */
public final class FlashWriteTask extends BaseCommand {
    public static List<PendingEntry> agentBlocks = new ArrayList<>();
    public static List<PendingEntry> partnerBlocks = new ArrayList<>();

    public FlashWriteTask(Device device) {
        super(device);
        name = "21_TwsErase";
        id = CompareCommand.TWS_ERASE;
        group = 0x5D;
        type = FotaCommand.TwsErasePartition;
    }

    @Override
    public void buildRequest() {
        int address = (int) ByteUtil.readUInt32(device.otaInfo.address);
        try {
            agentBlocks = blocksOf(device.leftStream, address);
            partnerBlocks = blocksOf(device.rightStream, address);
        } catch (IOException e) {
            logger.e(e);
            result = FotaResult.EXCEPTION;
            failed = true;
            return;
        }
        byte[] length = ByteUtil.intToBytes(4096);
        int blocks = Math.max(agentBlocks.size(), partnerBlocks.size());
        for (int i = 0; i < blocks; i++) {
            byte[] at = ByteUtil.intToBytes(address + i * 4096);
            CommandPacket request = new CompareCommand(device.otaInfo.type, length, at, device.otaInfo.type, length, at);
            queue.offer(request);
            pending.put(ByteUtil.toHexString("", at), request);
        }
        partnerSteps = blocks;
    }

    @Override
    public void onResponse(int raceId, byte[] packet, byte status, int raceType) {
        // bytes 12..15 the erased block's address
        if (status != 0 || packet.length < 16) {
            handleStatus(status == 0 ? (byte) 1 : status);
            return;
        }
        CommandPacket request = pending.get(ByteUtil.toHexString("", Arrays.copyOfRange(packet, 12, 16)));
        if (request != null) {
            request.status = PacketStatus.Success;
        }
    }
}
