/*
 * Compares hashes of each earbud's image regions against hashes the device reports, to decide
 * which later update stages can be skipped. prepare takes each role's region list, using the same
 * isAgentRight swap as the erase-status step. For a role whose first region is not erased,
 * queueCompare stages one compare request for the last region of the leading non-erased run, plus
 * one request per group of earlier regions, and records the expected hashes. onResponse stores
 * each returned hash under the same address-and-role key. Once every request has succeeded,
 * isCompleted runs getSkipType per role, which clears needsFlash on matching regions, and combines
 * both results into skipType.
 */
package app.fota.tws;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import bytes.ByteUtil;
import device.DeviceRole2;
import fota.FotaHost;
import lorvevel.listeners.AncLogHelper;
import race.CompareCommand;
import packet2.CommandPacket;
import packet2.PacketStatus;
import worker.FotaStage;
import worker.FotaStep;
import worker.PartitionKey;

public final class TwsComparePartitionStep extends FotaStep {
    /**
     * totalQueued is set only after prepare has moved every staged command into queue;
     * comparedCount grows by one per first successful response and only feeds the progress log.
     */
    public int totalQueued = 0;
    public int comparedCount = 0;
    /**
     * Group key (first region's address and role) to the regions whose concatenated data was
     * hashed for that group.
     */
    public LinkedHashMap partitionGroups;
    /**
     * Key of each role's single last-run region to that region, so getSkipType can clear its
     * needsFlash and read its address.
     */
    public LinkedHashMap lastAvailablePartitions;
    /**
     * Role string "0" or "1" to the final region of that role's list, erased or not; getSkipType
     * compares its address with the last compared region.
     */
    public LinkedHashMap lastPartitionByRole;
    /**
     * Expected hashes: groupSha1 holds sha256 of each group's concatenated data, groupSha2 the
     * stored sha2 of each role's last-run region; their key sets decide which received map a
     * response lands in.
     */
    public LinkedHashMap groupSha1;
    public LinkedHashMap groupSha2;
    /**
     * Hashes returned by the devices, filled by onResponse under the same keys as groupSha1 and
     * groupSha2.
     */
    public LinkedHashMap sha1Received;
    public LinkedHashMap sha2Received;
    /**
     * Staging area filled by queueCompare; prepare drains it into queue in insertion order.
     */
    public ConcurrentLinkedQueue pendingQueue;

    public TwsComparePartitionStep(FotaHost host) {
        super(host);
        this.raceId = 1073;
        this.raceType = 0x5D;
        this.tag = "24_TwsCompareExt";
    }

    @Override
    public final void prepare() {
        LorvevelLogger lorvevelLogger = this.logger;
        String tag = "";
        lorvevelLogger.d(tag, "fota_step = TWS Compare Partition");
        this.partitionGroups = new LinkedHashMap();
        this.lastAvailablePartitions = new LinkedHashMap();
        this.lastPartitionByRole = new LinkedHashMap();
        this.groupSha1 = new LinkedHashMap();
        this.groupSha2 = new LinkedHashMap();
        this.sha1Received = new LinkedHashMap();
        this.sha2Received = new LinkedHashMap();
        this.pendingQueue = new ConcurrentLinkedQueue();
        byte[] chunk = new byte[4096];
        Arrays.fill(chunk, (byte) 0xFF);
        try {
            ArrayList agentList, clientList;
            // Same swap as the erase-status step. When host.isAgentRight() is true, role 0's regions
            // sit in partnerRegions, so agentList always holds role 0's regions.
            if (host.isAgentRight()) {
                agentList = new ArrayList(partnerRegions.values());
                clientList = new ArrayList(agentRegions.values());
            } else {
                agentList = new ArrayList(agentRegions.values());
                clientList = new ArrayList(partnerRegions.values());
            }

            // An empty list makes get(0) throw, and the catch logs and returns before anything is
            // drained, so totalQueued keeps its prior value. A role whose first region is erased
            // gets no requests and no groupSha2 entry, which getSkipType reports as Erase_stages.
            if (!((FlashRegion) agentList.get(0)).erased) {
                queueCompare((byte) 0, agentList);
            }
            if (!((FlashRegion) clientList.get(0)).erased) {
                queueCompare((byte) 1, clientList);
            }
        } catch (Exception e) {
            lorvevelLogger.e(e);
            return;
        }
        // Drains role 0's commands before role 1's, each role's last-run request ahead of its
        // group requests; totalQueued is read only after the drain so the progress count covers
        // all of them.
        while (true) {
            CommandPacket command = (CommandPacket) this.pendingQueue.poll();
            if (command != null) {
                this.queue.add(command);
            } else {
                this.totalQueued = this.queue.size();
                this.comparedCount = 0;
                return;
            }
        }
    }

    @Override
    public final boolean isCompleted() {
        // 回應是否已全部收齊
        boolean allCollected = true;
        // Returns false until onResponse has marked every entry in requests as Success; with no
        // requests the check passes at once.
        for (CommandPacket command : (Collection<CommandPacket>) this.requests.values()) {
            if (command.status != PacketStatus.Success) {
                allCollected = false;
                break;
            }
        }
        if (!allCollected) return false;

        // Roles are passed as "0" and "1", the same strings queueCompare stores in
        // PartitionKey.role and lastPartitionByRole; each call also updates needsFlash flags as a
        // side effect.
        FotaStage.SkipType agentSkipType = getSkipType(String.valueOf(0));
        FotaStage.SkipType clientSkipType = getSkipType(String.valueOf(1));

        FotaHost host = this.host;
        // The host stage follows the client (role 1) result alone; the combined skipType below is
        // a separate value.
        host.setStage(clientSkipType);

        String str = this.tag;
        LorvevelLogger logger = this.logger;
        logger.d(str, "variable = agentSkipType: " + agentSkipType.toString());
        logger.d(this.tag, "variable = clientSkipType: " + clientSkipType.toString());

        // 計算全域的 mSkipType
        this.skipType = FotaStage.SkipType.Sinlge_StateUpdate_stages;

        // 綜合兩部裝置的跳過狀態，決定全域的跳過狀態
        if (agentSkipType == FotaStage.SkipType.All_stages && clientSkipType == FotaStage.SkipType.All_stages) {
            // Both All_stages gives All_stages; client All_stages or Erase_stages gives
            // Erase_stages when the agent is Erase_stages, otherwise Client_Erase_stages; anything
            // else, such as client None, keeps Sinlge_StateUpdate_stages. E.g. agent None with
            // client All_stages gives Client_Erase_stages.
            this.skipType = FotaStage.SkipType.All_stages;
        } else if (clientSkipType == FotaStage.SkipType.All_stages || clientSkipType == FotaStage.SkipType.Erase_stages) {
            if (agentSkipType == FotaStage.SkipType.Erase_stages) {
                this.skipType = FotaStage.SkipType.Erase_stages;
            } else {
                this.skipType = FotaStage.SkipType.Client_Erase_stages;
            }
        }

        // When the client can skip every stage, the progress role switches to PARTNER.
        if (clientSkipType == FotaStage.SkipType.All_stages) {
            host.setRole(DeviceRole2.PARTNER);
            logger.d(this.tag, "state = client SKIP All_stages, variable = mProgressRoleIndex: " + DeviceRole2.PARTNER);
        }
        logger.d(this.tag, "variable = mSkipType: " + this.skipType.toString());
        return true;
    }

    @Override
    public final boolean onResponse(byte[] eventData, byte eventId, int index) {
        LorvevelLogger lorvevelLogger = this.logger;
        // index carries the race type; only 0x5D, the value set in the constructor, is handled,
        // and a nonzero eventId is rejected.
        if (index != 0x5D) {
            AncLogHelper.logValue("variable = raceType: ", index, lorvevelLogger, this.tag);
            return false;
        }
        if (eventId != 0) {
            return false;
        }
        // 49 bytes covers bytes 0 through 8 (role at 8), the address at 9..12, the length at
        // 13..16 and a 32-byte hash at 17..48.
        if (eventData == null || eventData.length < 49) {
            return false;
        }

        byte checksum = eventData[7];
        byte role = eventData[8]; // 0: AGENT, 1: PARTNER
        byte[] address = new byte[4];
        System.arraycopy(eventData, 9, address, 0, 4);
        byte[] lengthBytes = new byte[4];
        System.arraycopy(eventData, 13, lengthBytes, 0, 4);
        byte[] sha2 = new byte[32];
        System.arraycopy(eventData, 17, sha2, 0, 32);
        // Address hex followed by role hex, the same string queueCompare registered the request
        // under; the length field is read but not used.
        String str = ByteUtil.toHexString("", address) + ByteUtil.byteToHex(role);
        PartitionKey partitionKey = new PartitionKey();
        partitionKey.address = ByteUtil.toHexString("", address);
        partitionKey.role = String.valueOf(role);

        CommandPacket command = (CommandPacket) this.requests.get(str);
        // A second response for an already successful request returns false and leaves the hashes
        // alone; a response matching no request still has its hash recorded below.
        if (command != null) {
            if (command.status == PacketStatus.Success) {
                return false;
            }
            command.status = PacketStatus.Success;
            comparedCount++;
            lorvevelLogger.d(this.tag, "state = " + String.format(Locale.US, "Comparing: %d / %d", comparedCount, totalQueued));
        }

        // A group key sends the hash to sha1Received, a last-run key to sha2Received, and a key in
        // neither map is dropped.
        if (this.groupSha1.containsKey(partitionKey)) {
            this.sha1Received.put(partitionKey, sha2);
        } else if (this.groupSha2.containsKey(partitionKey)) {
            this.sha2Received.put(partitionKey, sha2);
        }
        return true;
    }

    // 為指定角色排入分割區比對命令
    public final void queueCompare(Byte role, ArrayList<FlashRegion> regions) {
        // Kept whatever its erased state, so getSkipType can tell whether the compared run reached
        // the end of the list.
        int size = regions.size();
        int i2 = size - 1;
        this.lastPartitionByRole.put(String.valueOf(role), regions.get(i2));
        int theLastNotErasedIndex = -1;
        // The loop stops at the first erased region, so this is the end of the leading non-erased
        // run, not the last non-erased region overall; -1 means region 0 is erased. E.g. erased
        // flags false, false, true, false give 1.
        for (int i = 0; i < size && !regions.get(i).erased; i++) {
            theLastNotErasedIndex = i;
        }

        String tag = this.tag;
        String message = AncLogHelper.concat("variable = theLastNotErasedIndex: ", theLastNotErasedIndex);
        LorvevelLogger lorvevelLogger = this.logger;
        lorvevelLogger.d(tag, message);

        Map map = this.requests;
        FotaHost host = this.host;

        // The run's last region is compared alone, using its own length and its stored sha2 as the
        // expected hash.
        if (theLastNotErasedIndex >= 0) {
            FlashRegion last = regions.get(theLastNotErasedIndex);
            byte[] address = last.address;
            byte[] partitionLengthBytes = ByteUtil.intToBytes(last.length);
            String str = ByteUtil.toHexString("", address) + ByteUtil.byteToHex(role);
            PartitionKey partitionKey = new PartitionKey();
            partitionKey.role = String.valueOf(role);
            partitionKey.address = ByteUtil.toHexString("", address);
            lorvevelLogger.d(tag, "variable = target role: " + ByteUtil.byteToHex(role.byteValue()));
            this.lastAvailablePartitions.put(partitionKey, last);
            this.groupSha2.put(partitionKey, last.sha2);
            CompareCommand command = new CompareCommand(role.byteValue(), host.getCommandId(), address, partitionLengthBytes);

            this.pendingQueue.offer(command);
            map.put(str, command);
        }

        // Regions before the last one are grouped regionsPerChunk at a time: chunkSize 16384 gives
        // 4, and theLastNotErasedIndex 9 gives groups 0-3, 4-7 and 8, while region 9 was queued
        // alone above.
        if (theLastNotErasedIndex > 0) {
            ArrayList partitionList = new ArrayList();
            PartitionKey partitionKey2 = null;
            byte[] data = new byte[0];
            // 依 chunkSize 將 4096 bytes 的區塊分組
            int regionsPerChunk = chunkSize / 4096;
            for (int i3 = 0; i3 < theLastNotErasedIndex; i3++) {
                FlashRegion region = regions.get(i3);
                int i4 = i3 % regionsPerChunk;
                // A new group starts at each multiple of regionsPerChunk and is keyed by its first
                // region's address.
                if (i4 == 0) {
                    partitionList = new ArrayList();
                    data = new byte[0];
                    partitionKey2 = new PartitionKey();
                    partitionKey2.address = ByteUtil.toHexString("", region.address);
                    partitionKey2.role = String.valueOf(role);
                }
                if (!region.erased) {
                    partitionList.add(region);
                    data = concat(data, region.data);
                }
                // A group is stored when full or at the region just before theLastNotErasedIndex,
                // so the final group may be short; its expected hash is sha256 over the
                // concatenated region data.
                if (i4 == regionsPerChunk - 1 || i3 == theLastNotErasedIndex - 1) {
                    this.partitionGroups.put(partitionKey2, partitionList);
                    this.groupSha1.put(partitionKey2, sha256(data));
                }
            }
            // Walks all groups but keeps only this role's, so the role 1 call does not requeue
            // role 0's groups; each request spans the group's first address and the sum of its
            // region lengths.
            for (PartitionKey key : (Set<PartitionKey>) this.partitionGroups.keySet()) {
                if (key.role.equals(String.valueOf(role))) {
                    ArrayList<FlashRegion> list = (ArrayList) this.partitionGroups.get(key);
                    if (list.size() > 0) {
                        byte[] address2 = list.get(0).address;
                        int totalLength = 0;
                        for (FlashRegion region3 : list) {
                            totalLength += region3.length;
                        }
                        byte[] totalLengthBytes = ByteUtil.intToBytes(totalLength);
                        String str2 = ByteUtil.toHexString("", address2) + ByteUtil.byteToHex(role);
                        lorvevelLogger.d(tag, "variable = target role: " + ByteUtil.byteToHex(role.byteValue()));
                        CompareCommand command2 = new CompareCommand(role.byteValue(), host.getCommandId(), address2, totalLengthBytes);

                        this.pendingQueue.offer(command2);
                        map.put(str2, command2);
                    }
                }
            }
        }
    }

    public final FotaStage.SkipType getSkipType(String role) {
        String tag = this.tag;
        LorvevelLogger lorvevelLogger = this.logger;
        lorvevelLogger.d(tag, "state = getSkipTypeV2, role = " + role.toString());

        FotaStage.SkipType skipType = FotaStage.SkipType.None;
        ArrayList mapKeyListTargetSha1 = new ArrayList();
        ArrayList mapKeyListTargetSha2 = new ArrayList();
        PartitionKey lastAvailablePartition = new PartitionKey();

        // queueCompare adds at most one last-run key per role, so lastAvailablePartition ends as
        // that key; having none means the role was never queued.
        for (PartitionKey key : (Set<PartitionKey>) this.groupSha2.keySet()) {
            if (key.role.equals(role)) {
                mapKeyListTargetSha2.add(key);
                lastAvailablePartition = key;
            }
        }
        if (mapKeyListTargetSha2.size() == 0) {
            lorvevelLogger.d(this.tag, "variable = mapKeyListTargetSha2.size() is 0");
            return FotaStage.SkipType.Erase_stages;
        }

        for (PartitionKey key2 : (Set<PartitionKey>) this.groupSha1.keySet()) {
            if (key2.role.equals(role)) {
                mapKeyListTargetSha1.add(key2);
            }
        }

        boolean isSha2Equal = true;
        // A match clears needsFlash on the last-run region; a missing response compares against
        // null and counts as a mismatch.
        for (PartitionKey key3 : (ArrayList<PartitionKey>) mapKeyListTargetSha2) {
            if (Arrays.equals((byte[]) this.groupSha2.get(key3), (byte[]) this.sha2Received.get(key3))) {
                StringBuilder sb = new StringBuilder();
                sb.append("variable = SHA2 address: ");
                sb.append(key3.address);
                sb.append(", role: ");
                sb.append(key3.role);
                sb.append(", mIsDiff: false");
                lorvevelLogger.d(this.tag, sb.toString());
                ((FlashRegion) this.lastAvailablePartitions.get(key3)).needsFlash = false;
            } else {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("variable = SHA2 address: ");
                sb2.append(key3.address);
                sb2.append(", role: ");
                sb2.append(key3.role);
                sb2.append(", isSha2Equal: false");
                lorvevelLogger.d(this.tag, sb2.toString());
                isSha2Equal = false;
            }
        }
        lorvevelLogger.d(this.tag, "variable = isSha2Equal : " + isSha2Equal);

        // With the last region matching and no groups, which means a run of one region, the result
        // is Erase_stages.
        if (isSha2Equal && mapKeyListTargetSha1.size() == 0) {
            lorvevelLogger.d(this.tag, "state = mapKeyListTargetSha1.size() is 0");
            return FotaStage.SkipType.Erase_stages;
        }

        boolean isAllShaOneEqual = true;
        // Each matching group clears needsFlash on all its regions; a mismatch sets
        // isAllShaOneEqual false, and the clears made so far stay until the reset below.
        for (PartitionKey key4 : (ArrayList<PartitionKey>) mapKeyListTargetSha1) {
            if (Arrays.equals((byte[]) this.groupSha1.get(key4), (byte[]) this.sha1Received.get(key4))) {
                for (FlashRegion region : (List<FlashRegion>) this.partitionGroups.get(key4)) {
                    region.needsFlash = false;

                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("variable = SHA1 address: ");
                    sb3.append(key4.address);
                    sb3.append(", role: ");
                    sb3.append(key4.role);
                    sb3.append(", mIsDiff: false");
                    lorvevelLogger.d(this.tag, sb3.toString());
                }
            } else {
                StringBuilder sb4 = new StringBuilder();
                sb4.append("variable = SHA1 address: ");
                sb4.append(key4.address);
                sb4.append(", role: ");
                sb4.append(key4.role);
                sb4.append(", mIsDiff: true, isAllShaOneEqual: false");
                lorvevelLogger.d(this.tag, sb4.toString());
                isAllShaOneEqual = false;
            }
        }
        lorvevelLogger.d(this.tag, "variable = isAllShaOneEqual : " + isAllShaOneEqual);

        // All hashes matching gives All_stages when the run reaches the list's final region and
        // Erase_stages when it stops earlier; matching groups with a differing last region give
        // None, as does a differing last region with no groups.
        if (isAllShaOneEqual) {
            if (isSha2Equal) {
                if (!Arrays.equals(((FlashRegion) this.lastPartitionByRole.get(role)).address, ((FlashRegion) this.lastAvailablePartitions.get(lastAvailablePartition)).address)) {
                    skipType = FotaStage.SkipType.Erase_stages;
                } else {
                    skipType = FotaStage.SkipType.All_stages;
                }
            } else {
                skipType = FotaStage.SkipType.None;
            }
        } else {
            // Any group mismatch leaves skipType at None. All of the role's own regions are marked
            // as differing, following the same host.isAgentRight() swap as prepare.
            lorvevelLogger.d(this.tag, "step = reset all partition mIsDiff = true");
            if (role.equals(String.valueOf(0)) == this.host.isAgentRight()) {
                for (FlashRegion list2 : new ArrayList<>(partnerRegions.values())) {
                    list2.needsFlash = true;
                }
            } else {
                for (FlashRegion list3 : new ArrayList<>(agentRegions.values())) {
                    list3.needsFlash = true;
                }
            }
        }

        return skipType;
    }
}
