/*
 * Writes the data of every region marked needsFlash as 256-byte pieces sent in batches. prepare
 * cuts each region into addressed pieces, drops blank ones, and groups them into PacketBatch
 * commands of batchSize entries, each keyed by its first piece's address. onResponse marks a batch
 * done from the first address the device echoes, and isCompleted waits until all batches are done.
 */
package app.fota3;

import app.cache.BinaryFormat;
import app.cmd.packet.PacketBatch;
import app.cmd.packet.PacketEntry;
import bytes.ByteUtil;
import bytes.Checksum;
import fota.FotaHost;
import worker.FotaStep;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import packet2.PacketStatus;

public final class WriteFlashStep extends FotaStep {

    /**
     * Number of batches queued by prepare, used for progress logging.
     */
    public int totalCount = 0;

    public WriteFlashStep(FotaHost host) {
        super(host);

        raceId = (short) 0x402;
        expectsResponse = true;
        stepName = "12_Write";
    }

    @Override
    public final boolean isCompleted() {
        for (var cmd : pendingCommands.values()) {
            if (cmd.status != PacketStatus.Success) return false;
        }
        logger.d(stepName, "state = all resp collected");
        return true;
    }

    @Override
    public final void prepare() {
        logger.d("", "fota_step = Write Flash");

        var packets = new LinkedList<PacketEntry>();

        for (var fr : regions.values()) {
            if (!fr.needsFlash) continue;

            int address = (int) ByteUtil.readUInt32(fr.address);
            int length = fr.length;
            int offset = 0;

            // One piece per 256 bytes of the region, addressed by pos. Example: a 300-byte region
            // gives a 256-byte piece and a 44-byte piece padded with 0xFF to 256.
            for (int pos = address; pos < address + length; pos += 0x100) {
                byte[] packet = new byte[261];
                byte[] data = new byte[256];
                Arrays.fill(packet, (byte) 0);

                int size = pos + 256 > address + length ? (address + length) - pos : 256;
                Arrays.fill(data, (byte) 0xFF);
                System.arraycopy(fr.data, offset, data, 0, size);

                // Pieces that BinaryFormat.isBlank reports as blank are not sent, but offset still
                // advances so later pieces keep their place.
                if (!BinaryFormat.isBlank(data)) {
                    Checksum c = new Checksum();
                    c.update(data, 0, 256);

                    // The low byte of a checksum over all 256 bytes, padding included, goes with
                    // the piece.
                    packet[0] = (byte) (c.value & 0xff);

                    var h = ByteUtil.intToBytes(pos);
                    System.arraycopy(h, 0, packet, 1, 4);
                    System.arraycopy(data, 0, packet, 5, 256);
                    packets.add(new PacketEntry(packet[0], h, data));
                }
                offset += 256;
            }
        }

        // Only full batches are sent here, and the loop stops once fewer than batchSize pieces
        // remain. Example: 37 pieces with batchSize 16 give batches at 0 and 16, and the 5 left
        // over start at 32 below.
        for (int idx = 0; idx < packets.size() && (batchSize + idx <= packets.size()); idx += batchSize) {
            var chunk = new LinkedList<PacketEntry>();
            for (int j = 0; j < batchSize; j++) {
                chunk.add(packets.get(idx + j));
            }
            submitBatch(chunk);
        }

        int remainder = packets.size() % batchSize;
        if (remainder > 0) {
            var lastChunk = new LinkedList<PacketEntry>();
            int start = packets.size() - remainder;
            for (int i = start; i < packets.size(); i++) {
                lastChunk.add(packets.get(i));
            }
            submitBatch(lastChunk);
        }

        totalCount = commandQueue.size();
        doneCount = 0;
    }

    @Override
    public final String describeResponse(int raceId, int raceType, final byte[] resp) {
        var out = new StringBuilder();

        try {
            byte status = resp[6];
            byte seqId = resp[7];
            byte payloadLen = resp[8];

            // payloadLen counts 4-byte addresses, one per written piece.
            int len = payloadLen * 4;
            var flashAddr = new byte[len];
            System.arraycopy(resp, 9, flashAddr, 0, flashAddr.length);

            out.append("rsp = ")
                    .append(stepName)
                    .append(", race_id = 0x")
                    .append(String.format("%04X", raceId & 0xFFFF));

            for (int i = 0; i < payloadLen; i++) {
                int idx = i * 4;
                var tmp = new byte[4];
                System.arraycopy(flashAddr, idx, tmp, 0, tmp.length);
                out.append(", flash_address = ").append(ByteUtil.toHexString("", tmp));
            }
            out.append(", race_type = 0x").append(ByteUtil.byteToHex((byte) raceType));
            out.append(", status = 0x").append(ByteUtil.byteToHex(status));

        } catch (Exception e) {
            logger.e(e);
        }
        return out.toString();
    }

    @Override
    public final boolean onResponse(final byte[] packet, byte status, int raceType) {
        if (status != 0) return false;

        if (packet == null || packet.length < 9) return false;

        byte seqId = packet[7];
        byte payloadLen = packet[8];
        if (payloadLen == 0) return false;

        int len = payloadLen * 4;
        // An address list that does not fit in the packet is rejected.
        if (len < 4 || len > packet.length - 9) return false;
        var flashAddr = new byte[len];
        System.arraycopy(packet, 9, flashAddr, 0, flashAddr.length);

        var tmp = new byte[4];
        System.arraycopy(flashAddr, 0, tmp, 0, tmp.length);

        // Only the first echoed address is used; it matches the key submitBatch stored for the
        // batch.
        var cmdKey = ByteUtil.toHexString("", tmp);
        var cmd = pendingCommands.get(cmdKey);
        // A response for an unknown batch is accepted without counting, and a repeat for a
        // finished batch returns false.
        if (cmd == null) return true;

        if (cmd.status == PacketStatus.Success) return false;

        cmd.status = PacketStatus.Success;
        doneCount++;

        logger.d(stepName, "state = " +
                String.format(Locale.US, "WriteFlash: %d / %d", doneCount, totalCount));
        return true;
    }

    public final void submitBatch(final LinkedList<PacketEntry> entries) {
        var array = entries.toArray(new PacketEntry[entries.size()]);

        // An empty list queues nothing.
        if (array.length == 0) return;

        var batch = new PacketBatch(
                host.getCommandId(),
                (byte) array.length,
                array
        );

        commandQueue.offer(batch);
        // The key is the hex address of the first entry, the same form onResponse rebuilds.
        pendingCommands.put(ByteUtil.toHexString("", array[0].header), batch);
    }
}
