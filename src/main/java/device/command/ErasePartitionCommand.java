/*
 * Builds one erase request for each pending block that is selected and not yet done, then tracks
 * the device's replies until every one succeeds. queueRequests fills the send queue and the
 * packets map and resets the progress counters. onResponse counts each zero-status reply and marks
 * the matching packet Success. isCompleted scans that map.
 */
package device.command;

import app.fota.Device;
import command.base.BaseCommand;
import bytes.ByteUtil;
import command.FotaCommand;
import packet2.CommandPacket;
import packet2.PacketStatus;
import priority.Priority;
import lorvevel.listeners.AncLogHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public final class ErasePartitionCommand extends BaseCommand {
    /**
     * total is the queue size after queueing and erased counts zero-status replies; both feed only
     * the progress log.
     */
    public int total = 0, erased = 0;

    public ErasePartitionCommand(Device device) {
        super(device);

        this.tag = "14_ErasePartition";
        this.opCode = 0x5d;
        this.command = FotaCommand.ErasePartition;
        this.commandId = 0x0404;
        this.priority = Priority.Low;
        // count is static and shared across commands, so it is reset here and then raised once per
        // queued packet.
        BaseCommand.count = 0;
    }

    @Override
    public final void queueRequests() {
        // Packets are keyed by the hex of their block address so responses can be matched back
        for (BaseCommand.PendingEntry entry : BaseCommand.pendingEntries) {
            // Only blocks selected and not yet erased get a packet.
            if (!entry.selected || entry.done) {
                continue;
            }
            byte[] content = entry.address;
            CommandPacket packet;

            // Payload layout is one type byte, the erase length 4096 in four bytes, then the
            // block's address: 9 bytes.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(otaInfo.type);
            try {
                // 0x1000 is the erase length of 4096 sent for each block.
                out.write(ByteUtil.intToBytes(0x1000));
                out.write(content);
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte[] key = out.toByteArray();
            packet = new CommandPacket((byte) 90, commandId, null);
            packet.setPayload(key);
            this.queue.offer(packet);

            packets.put(ByteUtil.toHexString("", content), packet);
            BaseCommand.count++;
        }
        // This is taken from the whole queue, so packets already waiting there are counted too.
        total = this.queue.size();
        erased = 0;
    }

    @Override
    public final boolean isCompleted() {
        // An empty packets map leaves this true, so a run with nothing to erase is complete at
        // once.
        boolean ret = true;
        for (CommandPacket packet : packets.values()) {
            if (packet.status != PacketStatus.Success) {
                logger.d(tag, "addr is not resp yet: " + ByteUtil.toHexString("", packet.address));
                ret = false;
                break;
            }
        }
        return ret;
    }

    @Override
    public final void onResponse(int opCode, byte[] packetDataRx, byte status, int count_rx_data) {
        logger.d(this.tag, AncLogHelper.concat("resp status: ", status));
        if (status != 0x00) {
            // A non-zero status returns before erased or any packet status changes.
            return;
        }
        erased += 1;
        logger.d(tag, String.format(Locale.US, "Erasing: %d / %d", erased, total));
        byte upgrade_cmd = packetDataRx[7];
        byte[] addr = Arrays.copyOfRange(packetDataRx, 8, 12);
        byte[] size = Arrays.copyOfRange(packetDataRx, 12, 16);
        // The key is the hex of reply bytes 12 to 15; if nothing matches, erased was still raised
        // above.
        CommandPacket packet = packets.get(ByteUtil.toHexString("", size));
        if (packet != null) {
            packet.status = status == 0x00 ? PacketStatus.Success : PacketStatus.NotSend;
        }
    }
}
