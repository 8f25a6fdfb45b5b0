/*
 * Checks which flash regions already match the device by asking it for digests and comparing them
 * with local ones. prepare passes the region list to queueCompareCommands. That method queues one
 * SHA-2 compare for the last region before the first erased one, plus one group compare for each
 * run of earlier regions, and records the local digests by PartitionKey. onResponse stores each
 * returned 32-byte digest under the matching key. Once every pending command has succeeded,
 * isCompleted compares local and remote digests, clears or sets needsFlash on regions and picks
 * the skip type, so prepare must run first to rebuild the maps.
 */
package app.fota3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import bytes.ByteUtil;
import race.CompareCommand;
import fota.FotaHost;
import worker.FotaStage.SkipType;
import worker.FotaStep;
import worker.PartitionKey;
import packet2.PacketStatus;

/**
 * Sends compare commands for the regions before the first erased one.
 * Tracks responses and stores returned digest values.
 * Determines skip conditions based on SHA-1 and SHA-2 comparison against local/remote digests.
 * Resets region flash flags if differences are detected.
 */
public final class ComparePartitionStep extends FotaStep {

    /**
     * Number of compare commands queued by prepare, used only for progress logging.
     */
    public int totalCount = 0;
    /**
     * Counts compare responses in onResponse, including repeats of an already answered command,
     * because it is raised before the duplicate check.
     */
    public int receivedCount = 0;
    /**
     * Group compares: the key of each group (its first region's address and the role) maps to the
     * regions whose data was hashed together.
     */
    public HashMap<PartitionKey, ArrayList<FlashRegion>> partitionGroups;
    /**
     * The region that carries the SHA-2 compare, stored by its key.
     */
    public HashMap<PartitionKey, FlashRegion> partitionByKey;
    /**
     * Last region of the list given to queueCompareCommands, stored by role as a string;
     * isCompleted checks whether it is the SHA-2 region.
     */
    public HashMap<String, FlashRegion> lastPartitionByRole;
    /**
     * Local digests: sha2Local holds the region's own sha2 field and sha1Local the hash computed
     * over each group; their key sets decide which responses are kept.
     */
    public HashMap<PartitionKey, byte[]> sha1Local, sha2Local;
    /**
     * Digests the device returned, filled by onResponse only for keys already present in the
     * matching local map.
     */
    public HashMap<PartitionKey, byte[]> sha1Remote, sha2Remote;

    public ComparePartitionStep(FotaHost host) {
        super(host);
        raceId = 0x431;
        raceType = 0x5D;
        stepName = "14_CompareExt";
    }

    @Override
    public final boolean isCompleted() {
        // The decision below runs only after every queued compare has been answered; until then
        // the step reports unfinished.
        for (var cmd : pendingCommands.values()) {
            if (cmd.status != PacketStatus.Success) return false;
        }

        logger.d(stepName, "state = all resp collected");

        // Only role 0 is examined, written as "0" to match PartitionKey.role as built by
        // String.valueOf(role).
        String targetRole = String.valueOf(0);
        SkipType agentSkipType = SkipType.None;
        // clientSkipType is fixed at All_stages, so the final choice adopts All_stages only when
        // the digests allow it.
        SkipType clientSkipType = SkipType.All_stages;
        var part1List = new ArrayList<PartitionKey>();
        var part2List = new ArrayList<PartitionKey>();
        var part2 = new PartitionKey();

        // Find targetRole's PartitionKey and its Sha2 hash
        for (var partitionKey : sha2Local.keySet()) {
            if (partitionKey.role.equals(targetRole)) {
                part2List.add(partitionKey);
                // part2 ends as the last role-0 SHA-2 key; queueCompareCommands adds at most one
                // such key per call.
                part2 = partitionKey;
            }
        }

        // There is no SHA-2 entry for role 0, as when prepare found the first region erased, and the
        // result is Erase_stages.
        if (part2List.size() == 0) {
            agentSkipType = SkipType.Erase_stages;
        } else {
            for (var partitionKey : sha1Local.keySet()) {
                // find targetRole's PartitionKey and its Sha1 hash
                if (partitionKey.role.equals(targetRole)) {
                    part1List.add(partitionKey);
                }
            }

            boolean isAllShaTwoEqual = true;

            // A matching SHA-2 digest clears needsFlash on its single region; a mismatch only
            // clears isAllShaTwoEqual.
            for (var partitionKey : part2List) {
                boolean isSha2Equal = Arrays.equals(sha2Local.get(partitionKey),
                        sha2Remote.get(partitionKey));

                if (!isSha2Equal) {
                    logger.d(stepName, "variable = SHA2 address: " + partitionKey.address +
                            ", role: " + partitionKey.role +
                            ", isSha2Equal: " + false);
                    isAllShaTwoEqual = false;
                } else {
                    logger.d(stepName, "variable = SHA2 address: " + partitionKey.address +
                            ", role: " + partitionKey.role +
                            ", mIsDiff: " + false);
                    partitionByKey.get(partitionKey).needsFlash = false;
                }
            }

            // All SHA-2 digests match and there are no groups, as when only region 0 came before
            // the first erased region: the compared data is current, but erasing still runs.
            if (isAllShaTwoEqual && part1List.size() == 0) {
                agentSkipType = SkipType.Erase_stages;
            } else {
                boolean isAllShaOneEqual = true;

                for (var partitionKey : part1List) {
                    // mIsDiff is true when the two digests are equal, so an equal group has
                    // needsFlash cleared on every region in it.
                    boolean mIsDiff = Arrays.equals(sha1Local.get(partitionKey),
                            sha1Remote.get(partitionKey));

                    if (mIsDiff) {
                        var partitionGroups = this.partitionGroups.get(partitionKey);

                        for (var region : partitionGroups) {
                            logger.d(stepName, "variable = SHA1 address: " + partitionKey.address +
                                    ", role: " + partitionKey.role +
                                    ", mIsDiff: " + false);
                            region.needsFlash = false;
                        }
                    } else {
                        logger.d(stepName, "variable = SHA1 address: " + partitionKey.address +
                                ", role: " + partitionKey.role +
                                ", mIsDiff: " + true +
                                ", isAllShaOneEqual: " + false);
                        isAllShaOneEqual = false;
                    }
                }

                // If every group matches but some SHA-2 digest differs, agentSkipType stays None.
                if (isAllShaOneEqual) {
                    if (isAllShaTwoEqual) {
                        // Same structure means the SHA-2 region is also the last region, so no
                        // erased region follows it. Example: 10 regions with none erased put SHA-2
                        // on region 9, the last one, giving All_stages.
                        var partitionLastKey = lastPartitionByRole.get(targetRole).address;
                        var partitionLastRemoteKey = partitionByKey.get(part2).address;
                        var isSameStructure = Arrays.equals(partitionLastKey, partitionLastRemoteKey);

                        if (isSameStructure) {
                            agentSkipType = SkipType.All_stages;
                        } else {
                            agentSkipType = SkipType.Erase_stages;
                        }
                    }
                } else {
                    logger.d(stepName, "step = reset all partition mIsDiff = true");

                    // Any group mismatch overrides the flags cleared above, and every region is
                    // flashed again.
                    var regionList = new ArrayList<>(regions.values());
                    for (var fr : regionList) {
                        fr.needsFlash = true;
                    }
                }
            }
        }

        logger.d(stepName, "state = agentSkipType: " + agentSkipType.toString());
        logger.d(stepName, "state = clientSkipType: " + clientSkipType);

        // All_stages is taken only when agentSkipType equals it, and Erase_stages is taken as is;
        // None leaves the inherited skipType unchanged.
        if (agentSkipType == clientSkipType)
            skipType = clientSkipType;
        else if (agentSkipType == SkipType.Erase_stages)
            skipType = SkipType.Erase_stages;

        return true;
    }

    @Override
    public final void prepare() {
        logger.d("", "fota_step = Compare Partition");

        // Fresh maps on every run keep digests and groups from an earlier run out of this
        // comparison.
        partitionGroups = new HashMap<>();
        partitionByKey = new HashMap<>();
        lastPartitionByRole = new HashMap<>();
        sha1Local = new HashMap<>();
        sha2Local = new HashMap<>();
        sha1Remote = new HashMap<>();
        sha2Remote = new HashMap<>();

        byte[] mb = new byte[4096];
        Arrays.fill(mb, (byte) 0xFF);

        try {
            var regionList = new ArrayList<>(regions.values());
            FlashRegion fr = regionList.get(0);

            // When the first region is already erased, nothing is queued, and isCompleted later
            // finds no SHA-2 entry.
            if (!fr.erased) {
                queueCompareCommands((byte) 0, regionList);
            }
        } catch (Exception e) {
            // On an exception, such as an empty region map making get(0) throw, the step returns
            // before totalCount and receivedCount are reset.
            logger.e(e);
            return;
        }

        totalCount = commandQueue.size();
        receivedCount = 0;
    }

    @Override
    public final boolean onResponse(final byte[] packet, byte status, int raceType) {
        String _TAG = stepName;
        // Only 0x5D responses belong to this step; others are rejected without touching the
        // counters.
        if (raceType != 0x5D) {
            logger.d(_TAG, "state = raceType: " + raceType);
            return false;
        }

        if (status != 0) return false;

        ++receivedCount;

        logger.d(_TAG, "state = " +
                String.format(Locale.US, "Comparing: %d / %d", receivedCount, totalCount));

        byte seqId = packet[7];
        byte role = packet[8];

        // Response layout: byte 8 is the role, bytes 9 to 12 the region address, 13 to 16 the
        // length and 17 to 48 the digest.
        byte[] partitionAddress = new byte[4];
        System.arraycopy(packet, 9, partitionAddress, 0, partitionAddress.length);

        // Built in the same form queueCompareCommands used: the hex address followed by the role
        // byte in hex.
        String cmdKey = ByteUtil.toHexString("", partitionAddress) + ByteUtil.byteToHex(role);
        var partitionKey = new PartitionKey();

        partitionKey.address = ByteUtil.toHexString("", partitionAddress);
        partitionKey.role = String.valueOf(role);

        var cmd = pendingCommands.get(cmdKey);

        // An unknown key is not rejected and its digest is still stored if a local entry exists; a
        // repeat for an answered command returns false and stores nothing.
        if (cmd != null) {
            if (cmd.status == PacketStatus.Success) return false;
            cmd.status = PacketStatus.Success;
        }

        byte[] partitionLen = new byte[4];
        System.arraycopy(packet, 13, partitionLen, 0, partitionLen.length);

        byte[] ncpValue = new byte[32];
        System.arraycopy(packet, 17, ncpValue, 0, ncpValue.length);

        // The same 32 bytes go to whichever local map already holds this key.
        if (sha1Local.containsKey(partitionKey)) {
            sha1Remote.put(partitionKey, ncpValue);
        }

        if (sha2Local.containsKey(partitionKey)) {
            sha2Remote.put(partitionKey, ncpValue);
        }

        return true;
    }

    public final void queueCompareCommands(Byte role, final ArrayList<FlashRegion> regions) {
        int regionCount = regions.size();
        // Recorded before the erased scan, so isCompleted can tell whether erased regions follow
        // the SHA-2 region.
        lastPartitionByRole.put(String.valueOf(role), regions.get(regionCount - 1));

        int algoRegions = -1; // last index before the first erased region

        // Example: if regions are erased from index 5 on, algoRegions ends at 4; if region 0 is
        // erased, it stays -1 and nothing is queued.
        for (int i = 0; i < regionCount; i++) {
            var fr = regions.get(i);
            if (fr.erased)
                break;
            else
                algoRegions = i;
        }

        var partitionKey = new PartitionKey();

        if (algoRegions >= 0) // SHA-2 compare command for the last non-erased region
        {
            var fr = regions.get(algoRegions);
            var pAddress = fr.address;
            var pLength = ByteUtil.intToBytes(fr.length);
            // The key uses the same form onResponse rebuilds from the response bytes.
            var cmdKey = ByteUtil.toHexString("", pAddress) + ByteUtil.byteToHex(role);

            partitionKey.role = String.valueOf(role);
            partitionKey.address = ByteUtil.toHexString("", pAddress);

            // save partition and sha info
            partitionByKey.put(partitionKey, fr);
            // The region's own sha2 field serves as the local digest for this compare.
            sha2Local.put(partitionKey, fr.sha2);

            var cmd = new CompareCommand(
                    role,
                    host.getCommandId(),
                    pAddress,
                    pLength
            );

            commandQueue.offer(cmd);
            pendingCommands.put(cmdKey, cmd);
        }

        // Regions before the SHA-2 one are grouped only when at least one exists, that is, when
        // algoRegions is above 0.
        if (algoRegions > 0) {
            var collectedRegions = new ArrayList<FlashRegion>();
            byte[] dataBuffer = new byte[0];

            // number of 4K regions per command
            int maxIdx = chunkSize / 4096;

            // Example: chunkSize 16384 gives maxIdx 4, and with algoRegions 9 the regions 0-3, 4-7
            // and 8 form three groups, each keyed by its first region. chunkSize is expected to be
            // at least 4096, since a maxIdx of 0 would make j % maxIdx throw.
            for (int j = 0; j < algoRegions; j++) {
                var fr = regions.get(j);
                int jIdx = j % maxIdx;

                // reset
                if (jIdx == 0) {
                    collectedRegions = new ArrayList<FlashRegion>();
                    dataBuffer = new byte[0];
                    partitionKey = new PartitionKey();
                    partitionKey.address = ByteUtil.toHexString("", fr.address);
                    partitionKey.role = String.valueOf(role);
                }

                if (!fr.erased) { // handle regions that were not erased only
                    collectedRegions.add(fr);
                    dataBuffer = concat(dataBuffer, fr.data);
                }

                // A group closes at its last slot or at the final grouped region, and the sha256
                // of its joined data is stored as its local digest.
                if (jIdx == maxIdx - 1 || j == algoRegions - 1) {
                    partitionGroups.put(partitionKey, collectedRegions);
                    var sha1 = sha256(dataBuffer);
                    sha1Local.put(partitionKey, sha1);
                }
            }

            // handle sliced partition
            for (var groups : partitionGroups.values()) {
                // Each group becomes one compare that starts at its first region and spans the
                // summed lengths; for example, four 4096-byte regions give 16384.
                if (groups.size() > 0) {
                    var pAddress = groups.get(0).address;
                    int pLength = 0;

                    for (var g : groups) {
                        pLength += g.length;
                    }

                    var pLengthBytes = ByteUtil.intToBytes(pLength);
                    String cmdKey = ByteUtil.toHexString("", pAddress) + ByteUtil.byteToHex(role);

                    var cmd = new CompareCommand(
                            role,
                            host.getCommandId(),
                            pAddress,
                            pLengthBytes
                    );

                    commandQueue.offer(cmd);
                    pendingCommands.put(cmdKey, cmd);
                }
            }
        }
    }
}
