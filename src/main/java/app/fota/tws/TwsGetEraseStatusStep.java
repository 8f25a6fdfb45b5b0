/*
 * Builds each role's list of 4096-byte flash regions from its image stream, asks each device which
 * blocks are already erased, and picks a skip type from the answers. prepare fills the inherited
 * agentRegions and partnerRegions through readPartitions, which also queues one erase-status
 * request per chunkSize span, keyed by address and role. onResponse appends each response's bitmap
 * to the responding role's byte stream. Once all requests succeed, isCompleted runs
 * markErasedPartitions to set each region's erased flag from the bitmap, then sets skipType from
 * the counts. A failed stream read blocks completion.
 */
package app.fota.tws;

import com.lorvevel.liblogger.LorvevelLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import bytes.ByteUtil;
import device.DeviceRole2;
import racecmd.EraseStatusCommand;
import fota.FotaHost;
import fota.FotaResult;
import lorvevel.listeners.AncLogHelper;
import packet2.CommandPacket;
import packet2.PacketStatus;
import worker.FotaStage;
import worker.FotaStep;

public final class TwsGetEraseStatusStep extends FotaStep {
    /**
     * totalQueued is the queue size after both readPartitions calls; receivedCount counts first
     * successful responses for the progress log.
     */
    public int totalQueued = 0;
    public int receivedCount = 0;

    /**
     * Per-role bitmaps, one bit per 4096-byte block, most significant bit first, built by
     * appendBits; the EraseStatusBits counters track the bits in use so the next response starts
     * right after them.
     */
    public final ByteArrayOutputStream agentEraseStatusBytes = new ByteArrayOutputStream();
    public final ByteArrayOutputStream partnerEraseStatusBytes = new ByteArrayOutputStream();
    /**
     * Filled by markErasedPartitions: the size of the role's region map and how many of its
     * regions the bitmap marked erased.
     */
    public int agentPartitionCount;
    public int partnerPartitionCount;
    public int agentErasedCount;
    public int partnerErasedCount;
    public int agentEraseStatusBits;
    public int partnerEraseStatusBits;

    /**
     * Set when reading an image stream throws, and keeps isCompleted returning false.
     */
    private boolean streamReadFailed;

    public TwsGetEraseStatusStep(FotaHost host) {
        super(host);
        this.raceId = 1075;
        this.raceType = 0x5D;
        this.tag = "23_TwsGetEraseStatusExt";
    }

    @Override
    public final void prepare() {
        LorvevelLogger lorvevelLogger = this.logger;
        String tag = "";
        lorvevelLogger.d(tag, "fota_step = TWS Get Partition Erase Status");
        FotaHost host = this.host;
        InputStream agentFileStream = host.getInputStream();
        InputStream partnerFileStream = host.openInputStream();

        agentRegions = new LinkedHashMap<>();
        partnerRegions = new LinkedHashMap<>();
        streamReadFailed = false;

        // When host.isAgentRight() is true the maps are swapped: the agent image fills partnerRegions
        // and the partner image fills agentRegions. markErasedPartitions applies the same swap, so
        // each role's bits land on that role's own regions.
        readPartitions(DeviceRole2.AGENT, agentFileStream, host.isAgentRight() ? partnerRegions : agentRegions);
        readPartitions(DeviceRole2.PARTNER, partnerFileStream, host.isAgentRight() ? agentRegions : partnerRegions);

        // Both readPartitions calls have queued their requests by now, so totalQueued counts them
        // along with anything queue already held.
        totalQueued = queue.size();
        receivedCount = 0;
        // 每個分割區佔 16 bytes，依封包大小計算所需封包數（有餘數則進位）
        partnerTotal = (agentRegions.values().size() * 16) / batchSize;
        if ((agentRegions.values().size() * 16) % batchSize != 0) {
            partnerTotal++;
        }

        partnerPacketCount = (partnerRegions.values().size() * 16) / batchSize;
        if ((partnerRegions.values().size() * 16) % batchSize != 0) {
            partnerPacketCount++;
        }

        AncLogHelper.logInt(new StringBuilder("variable = mInitialQueuedSize: "), totalQueued, lorvevelLogger, this.tag);
    }

    @Override
    public final boolean isCompleted() {
        if (streamReadFailed) return false;
        // 回應是否已全部收齊
        boolean allCollected = true;
        for (CommandPacket command : (Collection<CommandPacket>) this.requests.values()) {
            if (command.status != PacketStatus.Success) {
                allCollected = false;
                break;
            }
        }
        if (!allCollected) return false;

        String tag = this.tag;
        LorvevelLogger lorvevelLogger = logger;
        lorvevelLogger.d(tag, "state = all resp collected");

        // 根據裝置角色和回應，更新分割區的 erased 狀態
        byte[] agentStatusBytes = agentEraseStatusBytes.toByteArray();
        // Roles 0 and 1 match the role bytes onResponse appends under. Each bitmap joins the
        // used bits of that role's responses in arrival order.
        markErasedPartitions((byte) 0, agentEraseStatusBits, agentStatusBytes);

        byte[] partnerStatusBytes = partnerEraseStatusBytes.toByteArray();
        markErasedPartitions((byte) 1, partnerEraseStatusBits, partnerStatusBytes);

        // 準備分割區列表以進行決策
        List<FlashRegion> agentRegionsList = new ArrayList<>(agentRegions.values());
        // The first case wins; empty maps on both sides also land there since 0 equals 0, before
        // get(0) is reached. When neither case holds, skipType keeps the value it already had, and
        // true is still returned.
        List<FlashRegion> partnerRegionsList = new ArrayList<>(partnerRegions.values());

        // 根據擦除狀態決定可跳過的階段

        // 情況 1: 如果所有分割區都已擦除
        if (agentErasedCount == agentPartitionCount && partnerErasedCount == partnerPartitionCount) {
            lorvevelLogger.d(this.tag, "state = SKIP_TYPE.CompareErase_stages");
            skipType = FotaStage.SkipType.CompareErase_stages;
        }
        // 情況 2: 如果兩端的第一個分割區都已擦除
        else if (agentRegionsList.get(0).erased && partnerRegionsList.get(0).erased) {
            lorvevelLogger.d(this.tag, "state = SKIP_TYPE.Compare_stages");
            skipType = FotaStage.SkipType.Compare_stages;
        }

        return true;
    }

    @Override
    public final boolean onResponse(byte[] eventData, byte eventId, int index) {
        LorvevelLogger lorvevelLogger = this.logger;
        if (index != 0x5D) {
            AncLogHelper.logValue("variable = raceType: ", index, lorvevelLogger, this.tag);
            return false;
        }
        if (eventId != 0) {
            return false;
        }
        // 19 bytes covers the role at 8, the address at 9..12, the length at 13..16 and the
        // two-byte bitmap size at 17..18; the bitmap follows from 19.
        if (eventData == null || eventData.length < 19) {
            return false;
        }

        byte checksum = eventData[7];
        byte role = eventData[8]; // 0: AGENT, 1: PARTNER
        String tag = this.tag;
        AncLogHelper.logAppended(role, new StringBuilder("variable = role: "), lorvevelLogger, tag);

        // 解析封包標頭
        byte[] partitionAddressBytes = new byte[4];
        System.arraycopy(eventData, 9, partitionAddressBytes, 0, 4);
        String tag2 = this.tag;
        AncLogHelper.logHexBytes("", partitionAddressBytes, new StringBuilder("variable = partitionAddress: "), lorvevelLogger, tag2);

        byte[] partitionLengthBytes = new byte[4];
        System.arraycopy(eventData, 13, partitionLengthBytes, 0, 4);
        lorvevelLogger.d(this.tag, "variable = partitionLength: " + ByteUtil.toHexString("", partitionLengthBytes));

        int partitionLength = (int) ByteUtil.readUInt32(partitionLengthBytes);
        // 一個 bit 代表一個 0x1000 的區塊
        int totalBitNum = partitionLength / 0x1000;
        AncLogHelper.logValue("variable = totalBitNum: ", totalBitNum, lorvevelLogger, this.tag);

        byte[] eraseStatusSize = new byte[2];
        System.arraycopy(eventData, 17, eraseStatusSize, 0, 2);
        AncLogHelper.logHexBytes("", eraseStatusSize, new StringBuilder("variable = eraseStatusSize: "), lorvevelLogger, this.tag);

        int eraseStatusByteLength = ByteUtil.bytesToU16(eraseStatusSize[1], eraseStatusSize[0]);
        AncLogHelper.logValue("variable = eraseStatusByteLen: ", eraseStatusByteLength, lorvevelLogger, this.tag);
        // Rejects a declared bitmap size that would run past the end of the packet.
        if (eraseStatusByteLength < 0 || eraseStatusByteLength > eventData.length - 19) {
            return false;
        }

        byte[] eraseStatusData = new byte[eraseStatusByteLength];
        System.arraycopy(eventData, 19, eraseStatusData, 0, eraseStatusByteLength);
        lorvevelLogger.d(this.tag, "variable = eraseStatus: " + ByteUtil.toHexString("", eraseStatusData));

        // Same address-plus-role key that readPartitions registered; a duplicate returns false,
        // and an unknown key returns true without recording anything.
        String str = new StringBuilder(ByteUtil.toHexString("", partitionAddressBytes)).append(ByteUtil.byteToHex(role)).toString();

        CommandPacket raceCommand = (CommandPacket) this.requests.get(str);
        if (raceCommand != null) {
            if (raceCommand.status == PacketStatus.Success) {
                return false;
            }

            raceCommand.status = PacketStatus.Success;
            // Role 0 feeds the agent bitmap and any other role byte the partner one; the counter
            // advances first, so counter minus totalBitNum is this response's offset. Two 4-bit
            // responses land at bits 0-3 and 4-7.
            if (role == 0) {
                agentEraseStatusBits += totalBitNum;
                try {
                    appendBits(agentEraseStatusBytes, agentEraseStatusBits - totalBitNum, eraseStatusData, totalBitNum);
                } catch (IOException e) {
                    lorvevelLogger.e(e);
                }
            } else {
                partnerEraseStatusBits += totalBitNum;
                try {
                    appendBits(partnerEraseStatusBytes, partnerEraseStatusBits - totalBitNum, eraseStatusData, totalBitNum);
                } catch (IOException e2) {
                    lorvevelLogger.e(e2);
                }
            }

            receivedCount++;
            lorvevelLogger.d(this.tag, "state = " + String.format(Locale.US, "GetPartitionEraseStatus: %d / %d", receivedCount, totalQueued));
        }

        return true;
    }

    public static void appendBits(ByteArrayOutputStream out, int usedBits, byte[] data, int bitNum) throws IOException {
        // Copies the existing bytes, grows to ceil((usedBits + bitNum) / 8), and ORs each set
        // input bit i at position usedBits + i. With usedBits 3, bitNum 6 and data[0] 0xA0, input
        // bits 0 and 2 become bits 3 and 5, so merged[0] gets 0x10 and 0x04. Input bits beyond
        // data's length stay 0.
        byte[] old = out.toByteArray();
        byte[] merged = Arrays.copyOf(old, Math.max(old.length, (usedBits + bitNum + 7) / 8));
        for (int i = 0; i < bitNum && i / 8 < data.length; i++) {
            if ((data[i / 8] & (0x80 >> (i % 8))) != 0) {
                int bit = usedBits + i;
                merged[bit / 8] |= (byte) (0x80 >> (bit % 8));
            }
        }
        // The stream's contents are replaced wholesale by merged.
        out.reset();
        out.write(merged);
    }

    public final void markErasedPartitions(byte deviceRole, int bitCount, byte[] statusData) {
        LorvevelLogger lorvevelLogger = this.logger;
        FotaHost host = this.host;
        StringBuilder sb = AncLogHelper.buildMessage("state = role:", deviceRole, "; isRight:");
        sb.append(host.isAgentRight());

        lorvevelLogger.d(this.tag, sb.toString());

        // true for role 0 whatever the name suggests.
        final boolean isRight = (deviceRole == 0);
        // For role 0 this picks agentRegions, or partnerRegions when host.isAgentRight() is true,
        // which mirrors the swap in prepare.
        LinkedHashMap<String, FlashRegion> regionSource = host.isAgentRight() ^ isRight ? agentRegions : partnerRegions;

        List<FlashRegion> list = new ArrayList<>(regionSource.values());
        int erasedCount = 0;
        // Only the first limit regions change: 10 regions, bitCount 8 and 2 status bytes give
        // limit 8, so regions 8 and 9 keep their previous erased flag. A set bit means erased; bit
        // i is read most significant first within byte i / 8.
        int limit = Math.min(bitCount, Math.min(statusData.length * 8, list.size()));

        for (int i = 0; i < limit; i++) {
            int byteIndex = i / 8;
            int mask = 0x80 >> (i % 8);
            boolean isErased = (statusData[byteIndex] & mask) == mask;

            // 關鍵步驟：設置每個分割區的 'erased' 屬性
            list.get(i).erased = isErased;
            if (isErased) {
                erasedCount++;
            }
            lorvevelLogger.d(this.tag, "state = partition " + i + " isErased: " + isErased);
        }

        // 更新統計數據
        if (deviceRole == 0) {
            agentPartitionCount = regionSource.size();
            agentErasedCount = erasedCount;
        } else {
            partnerPartitionCount = regionSource.size();
            partnerErasedCount = erasedCount;
        }
    }

    public final void readPartitions(DeviceRole2 role, InputStream inputStream, LinkedHashMap<String, FlashRegion> targetMap) {
        FotaHost host = this.host;
        int startAddress;
        // The same host values seed the request addresses below, so region and request addresses
        // line up.
        if (role == DeviceRole2.AGENT) {
            startAddress = host.getPacketSize();
        } else {
            startAddress = host.getBlockSize();
        }

        byte[] buffer = new byte[4096];
        Arrays.fill(buffer, (byte) 0xFF);

        int currentAddress = startAddress;
        int bytesRead;
        int totalFileSize = 0;

        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                int n;
                // read may return fewer bytes than asked, so this keeps reading until the buffer
                // is full or the stream ends; only the final region can be shorter than 4096.
                while (bytesRead < buffer.length && (n = inputStream.read(buffer, bytesRead, buffer.length - bytesRead)) != -1) {
                    bytesRead += n;
                }
                // Every chunk adds a full 4096 even when the stream ends short of it, and each chunk
                // becomes its own region, so totalFileSize is always a multiple of 4096.
                totalFileSize += 4096;

                byte[] addrBytes = ByteUtil.intToBytes(currentAddress);
                // Keyed by the address's hex; the LinkedHashMap keeps insertion order, so values
                // come back in address order.
                FlashRegion region = new FlashRegion(addrBytes, buffer, bytesRead);
                targetMap.put(ByteUtil.toHexString("", addrBytes), region);

                currentAddress += 4096;
            }

            // 10 regions give 40960 bytes; with chunkSize 16384 that is full requests at start and
            // start + 16384 and a final 8192-byte request at start + 32768. An empty stream yields
            // no regions and no requests.
            int numRequests = totalFileSize / chunkSize;
            int lastRequestSize = totalFileSize % chunkSize;

            byte[] lengthBytes = ByteUtil.intToBytes(chunkSize);
            byte[] lastLengthBytes = ByteUtil.intToBytes(lastRequestSize);

            int commandAddress;
            if (role == DeviceRole2.AGENT) {
                commandAddress = host.getPacketSize();
            } else {
                commandAddress = host.getBlockSize();
            }

            for (int i = 0; i < numRequests; i++) {
                byte[] addrBytes = ByteUtil.intToBytes(commandAddress);
                // Matches the key onResponse builds from the response's address and role byte.
                String requestId = ByteUtil.toHexString("", addrBytes) + ByteUtil.byteToHex(role.getId());
                EraseStatusCommand command = new EraseStatusCommand(role.getId(), host.getCommandId(), addrBytes, lengthBytes);

                queue.offer(command);
                requests.put(requestId, command);
                commandAddress += chunkSize;
            }

            if (lastRequestSize > 0) {
                byte[] addrBytes = ByteUtil.intToBytes(commandAddress);
                String requestId = ByteUtil.toHexString("", addrBytes) + ByteUtil.byteToHex(role.getId());
                EraseStatusCommand command = new EraseStatusCommand(role.getId(), host.getCommandId(), addrBytes, lastLengthBytes);

                queue.offer(command);
                requests.put(requestId, command);
            }
        } catch (IOException e) {
            // Regions and requests added before the failure stay in place; the step never
            // completes and the failure is reported.
            host.setErrorMessage(e.getMessage());
            streamReadFailed = true;
            host.reportStatus(FotaResult.EXCEPTION);
        }
    }
}
