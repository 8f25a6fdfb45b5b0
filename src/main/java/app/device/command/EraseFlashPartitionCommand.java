/*
 * Erases flash partitions on the device, sending one request for each pending entry that is
 * selected and not yet done. execute builds a payload for each such entry, queues it, and records
 * it in commandMap under the hex string of the entry's start address. parseResponse reads that
 * address back from the response to find the packet and set its status. isCompleted reports
 * completion only once every recorded packet has succeeded, and sentCounts for the agent role
 * counts the requests queued by one execute call.
 */
package app.device.command;

import app.fota2.FotaOpcode;
import bytes.ByteUtil;
import command.base.BaseCommand;
import fota.manager.FotaManager;
import lorvevel.listeners.AncLogHelper;
import packet2.CommandPacket;
import packet2.PacketStatus;
import device.DeviceRole2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class EraseFlashPartitionCommand extends BaseCommand {
    public final int agentId;

    public EraseFlashPartitionCommand(FotaManager dev)
    {
        super(dev);
        name = "11_EraseFlashPartition";
        commandId = 1028;
        responseType = 93;
        fotaOpcode = FotaOpcode.ErasePartition;
        agentId = DeviceRole2.AGENT.getId();
    }

    @Override
    public final void execute() {
        // The agent's counter is reset before the loop so that it ends equal to the number of
        // requests this call queues.
        sentCounts[agentId] = 0;
        refreshEntries();

        {
            Iterator<PendingEntry> iterator = pendingEntries.iterator();
            while (iterator.hasNext()) {
                PendingEntry pendingEntry = iterator.next();

                if (pendingEntry.selected && (!pendingEntry.done)) {
                    ByteArrayOutputStream o = new ByteArrayOutputStream();

                    byte[] req;
                    // count, then id, role, start address and size for each partition
                    o.write(partitionDescriptors.length);

                    byte[] startAddr = pendingEntry.address;

                    // Every descriptor gets the same start address and size from the entry, so
                    // with two descriptors both values appear twice after the count byte.
                    for (int i = 0; i < partitionDescriptors.length; i++)
                    {
                        try {
                            o.write(partitionDescriptors[i].type);
                            o.write(partitionDescriptors[i].role);

                            o.write(startAddr);

                            int value = pendingEntry.size;
                            o.write(ByteUtil.intToBytes(value));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            return;
                        }
                    }

                    req = o.toByteArray();

                    CommandPacket p = new CommandPacket((byte)0x5A, 1028, null);

                    p.setPayload(req);

                    // The key is the address hex. Two entries with the same start address share a
                    // key, so the later packet replaces the earlier one in the map while both stay
                    // queued.
                    String address_hex_string = ByteUtil.toHexString("", startAddr);

                    ConcurrentLinkedQueue q = commandQueue;
                    q.offer(p);

                    Map m = commandMap;
                    m.put(address_hex_string, p);

                    sentCounts[agentId]++;
                }
            }

            refreshEntries();
            commandQueue.size();
        }
    }

    @Override
    public final boolean isCompleted() {
        Collection collection;
        {
            collection = commandMap.values();
            Iterator iterator = collection.iterator();

            // An empty map passes this loop, so completion is reported and marked when nothing was
            // recorded.
            while (iterator.hasNext()) {
                CommandPacket item = (CommandPacket) iterator.next();
                if (item.status != PacketStatus.Success) {
                    String s = "addr is not resp yet: " + ByteUtil.toHexString("", item.getPayload());
                    logger.d(name, s);

                    return false;
                }
            }
            markCompleted();

            return true;
        }
    }

    @Override
    public final PacketStatus parseResponse(int cmd, byte[] req, byte resp, int length) {
        logger.d(name, AncLogHelper.concat("resp status: ", resp));

        // the start address echoed in the response identifies the request
        byte[] address = Arrays.copyOfRange(req, 10, 14);
        // The four response bytes at indexes 10 to 13 form the key, in the same hex form execute
        // used. With no match the stored packets are left unchanged and Sent is returned.
        String s01 = ByteUtil.toHexString("", address);

        Map m = commandMap;
        CommandPacket commFotaEx = (CommandPacket)m.get(s01);
        if (commFotaEx != null) {
            // Status 0 and the byte values -48 and -47 count as success. Any other code marks the
            // packet as an error, which keeps isCompleted false.
            if (resp != (byte) 0 && resp != -48 && resp != -47) {
                commFotaEx.status = PacketStatus.Error;
            } else {
                commFotaEx.status = PacketStatus.Success;
            }
        }

        if (commFotaEx != null) {
            return commFotaEx.status;
        } else {
            return PacketStatus.Sent;
        }
    }
}
