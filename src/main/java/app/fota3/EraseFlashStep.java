/*
 * Erases on the device each region that is marked needsFlash and not already erased, sending one
 * 4096-byte erase command per region. prepare queues the commands and keys them by region address.
 * onResponse marks the matching command successful from the address echoed in the response, and
 * isCompleted reports done once every queued erase is confirmed.
 */
package app.fota3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import bytes.ByteUtil;
import packet2.CommandPacket;
import packet2.PacketStatus;
import fota.FotaHost;
import worker.FotaStep;

/**
 * Erase registered regions.
 * <p>
 * Sends erase commands for all regions marked as needsFlash and not already erased.
 * Tracks responses per address until all are confirmed.
 */
public final class EraseFlashStep extends FotaStep {

    /**
     * Number of erase commands queued by prepare, also copied to agentTotal.
     */
    public int totalCount = 0;

    public EraseFlashStep(FotaHost host) {
        super(host);
        raceId = 1028;
        raceType = 0x5D;
        agentTotal = 0;
        expectsResponse = true;
        stepName = "11_Erase";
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
        logger.d("", "fota_step = Erase Flash");

        for (var fr : regions.values()) {
            if (!fr.needsFlash || fr.erased) continue;

            // The payload is the low byte of the command id, then a 4-byte size of 4096, then the
            // 4-byte region address.
            var os = new ByteArrayOutputStream();
            os.write(host.getCommandId());
            try {
                os.write(ByteUtil.intToBytes(4096));
                os.write(fr.address);
            } catch (IOException io) {
                logger.e(io);
            }

            byte[] payload = os.toByteArray();
            var cmd = new CommandPacket((byte) 90, 1028, null);
            cmd.address = fr.address;
            cmd.setPayload(payload);

            commandQueue.offer(cmd);
            // Keyed by the hex of the region address. onResponse rebuilds the same key from
            // response bytes 12 to 15.
            pendingCommands.put(ByteUtil.toHexString("", fr.address), cmd);
        }

        totalCount = commandQueue.size();
        doneCount = 0;
        agentTotal = totalCount;
    }

    @Override
    public final String describeResponse(int raceId, int raceType, final byte[] resp) {
        // An empty string is returned when the response is too short to read bytes 6 to 15.
        String out = "";
        try {
            byte status = resp[6];
            byte seqId = resp[7];
            byte[] size = Arrays.copyOfRange(resp, 8, 12);
            byte[] addr = Arrays.copyOfRange(resp, 12, 16);

            out = "rsp = " + stepName +
                    ", race_id = 0x" + String.format("%04X", raceId & 0xFFFF) +
                    ", flash_address = " + ByteUtil.toHexString("", addr) +
                    ", status = 0x" + ByteUtil.byteToHex(status);
        } catch (Exception e) {
            logger.e(e);
        }
        return out;
    }

    @Override
    public final boolean onResponse(final byte[] pkt, byte status, int raceType) {
        if (status != 0) return false;

        byte seqId = pkt[7];
        byte[] size = Arrays.copyOfRange(pkt, 8, 12);
        byte[] addr = Arrays.copyOfRange(pkt, 12, 16);

        var cmd = pendingCommands.get(ByteUtil.toHexString("", addr));
        // A response for an address not queued here is accepted without counting, and a repeat for
        // a confirmed address returns false so doneCount is not raised twice.
        if (cmd == null) return true;

        if (cmd.status == PacketStatus.Success) return false;

        cmd.status = PacketStatus.Success;
        doneCount++;

        logger.d(stepName, "state = " + String.format(
                Locale.US, "EraseFlash: %d/%d", doneCount, totalCount));

        return true;
    }
}
