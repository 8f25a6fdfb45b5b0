/*
 * Finds which 4096-byte flash regions the device already reports erased. prepare splits the input
 * stream into regions at consecutive addresses from the host's base address, then queues
 * erase-status queries that cover them in chunkSize pieces. onResponse appends the bitmap bits of
 * each role-0 reply to eraseStatusBuffer. Once all queries have succeeded, isCompleted maps bit n
 * onto the n-th region, sets its erased flag and picks a skip type for the compare and erase
 * stages.
 */
package app.fota3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;

import app.fota.tws.TwsGetEraseStatusStep;
import bytes.ByteUtil;
import racecmd.EraseStatusCommand;
import fota.FotaHost;
import fota.FotaResult;
import worker.FotaStage;
import worker.FotaStep;
import packet2.PacketStatus;

public final class GetEraseStatusStep extends FotaStep {

    public int totalCount = 0;
    public int receivedCount = 0;

    /**
     * Role-0 bitmaps joined together, one bit per 4K block, with the highest bit of each byte
     * first.
     */
    public final ByteArrayOutputStream eraseStatusBuffer = new ByteArrayOutputStream();
    /**
     * Count of regions marked erased by the last isCompleted.
     */
    public int erasedCount;
    public int totalBits; // total number of 4K blocks

    /**
     * Set when reading the input stream fails, which keeps isCompleted returning false.
     */
    private boolean streamReadFailed;

    public GetEraseStatusStep(FotaHost host) {
        super(host);
        raceId = 0x433;
        raceType = 0x5D;
        stepName = "13_GetEraseStatusExt";
    }

    @Override
    public final boolean isCompleted() {
        if (streamReadFailed) return false;
        for (var cmd : pendingCommands.values()) {
            if (cmd.status != PacketStatus.Success) return false;
        }

        logger.d(stepName, "state = all resp collected");

        int bytepos;
        var eraseStatuses = eraseStatusBuffer.toByteArray();
        var regionList = new ArrayList<>(regions.values());

        int erased = 0;

        // Example: pos 10 reads byte 1 with mask 0x80 >> 2 = 0x20. The loop stops at the end of
        // the bitmap or of the region list, whichever comes first.
        for (int pos = 0; pos < totalBits; pos++) {
            // Each region = 1 bit.
            bytepos = pos / 8;
            if (bytepos >= eraseStatuses.length || pos >= regionList.size()) break;
            int bitIndex = pos % 8;

            int mask = 0x80 >> bitIndex;
            boolean isErased = (eraseStatuses[bytepos] & mask) == mask;

            FotaStep.FlashRegion region = regionList.get(pos);
            region.erased = isErased;

            if (isErased) {
                erased++;
            }

            logger.d(stepName, "state = partition " + pos + " isErased: " + isErased);
        }

        regions.size();
        erasedCount = erased;

        regionList = new ArrayList<>(FotaStep.regions.values());
        // When all regions are erased, including the case of zero regions, both compare and erase
        // are skipped; otherwise an erased first region skips only compare, which would queue
        // nothing then. In any other case skipType is left as it was.
        if (erasedCount == FotaStep.regions.size())
            skipType = FotaStage.SkipType.CompareErase_stages;
        else if (regionList.get(0).erased)
            skipType = FotaStage.SkipType.Compare_stages;

        return true;
    }

    @Override
    public final void prepare() {
        logger.d("", "fota_step = Get Partition Erase Status");

        int packetSize = host.getPacketSize();
        var inputStream = host.getInputStream();
        int totalSize = 0;
        int bytesRead;
        byte[] mb = new byte[4096];

        // Regions are rebuilt from the input stream. Each 4096-byte chunk becomes one region at the
        // next 4096-byte step from the host's base address, kept in insertion order, which the bit
        // mapping in isCompleted relies on.
        regions = new LinkedHashMap<>();
        streamReadFailed = false;
        Arrays.fill(mb, (byte) 0xFF);

        try {
            // The inner loop keeps reading until the 4096-byte buffer is full or the stream ends,
            // so only the last region can hold fewer bytes.
            while ((bytesRead = inputStream.read(mb)) != -1) {
                int n;
                while (bytesRead < mb.length && (n = inputStream.read(mb, bytesRead, mb.length - bytesRead)) != -1) {
                    bytesRead += n;
                }
                // Every chunk counts as a full 4096 bytes, so totalSize is a whole number of blocks
                // even when the stream ends short of the last one.
                totalSize += 4096;
                // Each address starts from the host's getPacketSize value and moves 4096 further
                // per chunk.
                var address = ByteUtil.intToBytes(packetSize);
                var key = ByteUtil.toHexString("", address);
                var region = new FotaStep.FlashRegion(address, mb, bytesRead);

                regions.put(key, region);

                packetSize += 4096;
            }
        } catch (IOException io) {
            logger.e(io);
            streamReadFailed = true;
            host.reportStatus(FotaResult.EXCEPTION);
            return;
        }

        // Example: 10 blocks (40960 bytes) with chunkSize 16384 give two full queries at base and
        // base+16384, plus an 8192-byte remainder query at base+32768.
        int fullChunks = totalSize / chunkSize;
        int remainder = totalSize % chunkSize;
        byte[] chunkParam = ByteUtil.intToBytes(chunkSize);
        byte[] scanResidualFlashSize = ByteUtil.intToBytes(remainder);
        // command addresses start again at the host's base address
        packetSize = host.getPacketSize();

        for (int i = 0; i < fullChunks; i++) {
            var address = ByteUtil.intToBytes(packetSize);
            // The key is the hex address plus role byte 00, the same form onResponse builds
            // from response bytes 9 to 12 and 8.
            var key = ByteUtil.toHexString("", address) + ByteUtil.byteToHex((byte) 0);
            var cmd = new EraseStatusCommand((byte) 0, host.getCommandId(), address, chunkParam);
            commandQueue.offer(cmd);
            pendingCommands.put(key, cmd);

            packetSize += chunkSize;
        }

        if (remainder > 0) {
            // Here the local chunkSize holds the address right after the last full chunk, not a
            // size.
            var chunkSize = ByteUtil.intToBytes(packetSize);
            var key = ByteUtil.toHexString("", chunkSize) + ByteUtil.byteToHex((byte) 0);
            var cmd = new EraseStatusCommand((byte) 0, host.getCommandId(), chunkSize, scanResidualFlashSize);
            commandQueue.offer(cmd);
            pendingCommands.put(key, cmd);
        }

        totalCount = commandQueue.size();
        receivedCount = 0;

        // Ceiling of regions times 16 over batchSize, where 16 is the number of 256-byte write
        // pieces in a 4096-byte region. Example: 10 regions with batchSize 16 give 10.
        partnerTotal = (regions.values().size() * 16) / batchSize;
        if ((regions.values().size() * 16) % batchSize != 0) ++partnerTotal;
    }

    @Override
    public final boolean onResponse(final byte[] packet, byte status, int raceType) {
        String _TAG = stepName;
        if (raceType != 0x5D) {
            logger.d(_TAG, "state = raceType: " + raceType);
            return false;
        }

        if (status != 0) return false;

        // 19 bytes cover the header up to the bitmap: role at byte 8, address 9 to 12, length 13
        // to 16, and bitmap byte count at 17 to 18.
        if (packet == null || packet.length < 19) return false;

        byte seqId = packet[7];
        byte role = packet[8];

        logger.d(_TAG, "state = role: " + role);

        byte[] partitionAddress = new byte[4];

        System.arraycopy(packet, 9, partitionAddress, 0, 4);

        logger.d(_TAG, "state = partitionAddress: " + ByteUtil.toHexString("", partitionAddress));

        String cmdKey = new StringBuilder(ByteUtil.toHexString("", partitionAddress))
                .append(ByteUtil.byteToHex(role))
                .toString();

        var cmd = pendingCommands.get(cmdKey);
        if (cmd != null) {
            // A repeat for an answered query is dropped before its bits are appended, so its bits
            // are never added twice.
            if (cmd.status == PacketStatus.Success) return false;

            logger.d(_TAG, "state = cmd success; key: " + cmdKey);

            cmd.status = PacketStatus.Success;
        }

        byte[] partitionLength = new byte[4];
        System.arraycopy(packet, 13, partitionLength, 0, 4);

        logger.d(_TAG, "state = partitionLength: " + ByteUtil.toHexString("", partitionLength));

        int regionSize = (int) ByteUtil.readUInt32(partitionLength);
        // Example: a 16384-byte query gives 4 bits, and only that many bits of its bitmap are
        // used.
        int totalBitNum = regionSize / 4096; // each block is 4K

        logger.d(_TAG, "state = totalBitNum: " + totalBitNum);

        byte[] eraseStatusSize = new byte[2];
        System.arraycopy(packet, 17, eraseStatusSize, 0, 2);

        logger.d(_TAG, "state = eraseStatusSize: " + ByteUtil.toHexString("", eraseStatusSize));

        int eraseStatusByteLen = ByteUtil.bytesToU16(eraseStatusSize[1], eraseStatusSize[0]);

        logger.d(_TAG, "state = eraseStatusByteLen: " + eraseStatusByteLen);

        // The declared bitmap size must fit in the packet after byte 19, or the response is
        // rejected.
        if (eraseStatusByteLen < 0 || eraseStatusByteLen > packet.length - 19) return false;

        byte[] eraseStatus = new byte[eraseStatusByteLen];
        System.arraycopy(packet, 19, eraseStatus, 0, eraseStatusByteLen);

        logger.d(_TAG, "state = eraseStatus: " + ByteUtil.toHexString("", eraseStatus));

        // only role 0 is collected
        if (role == 0) {
            // The used bits of each bitmap are joined in arrival order, so bit positions line up
            // with regions only when responses come back in address order.
            totalBits += totalBitNum;
            try {
                // totalBits is raised first, so the start offset for these bits is the previous
                // total, recovered by subtracting totalBitNum.
                TwsGetEraseStatusStep.appendBits(eraseStatusBuffer, totalBits - totalBitNum, eraseStatus, totalBitNum);
                ++receivedCount;
                logger.d(_TAG, "state = " + String.format(
                        Locale.US, "GetPartitionEraseStatus: %d / %d", receivedCount, totalCount));
            } catch (IOException io) {
                io.printStackTrace();
                return false;
            }
        }

        return true;
    }
}
