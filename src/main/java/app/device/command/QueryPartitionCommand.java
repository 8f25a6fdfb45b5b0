/*
 * Asks the device for partition information and stores the parsed descriptors for use by the other
 * commands. createRequest builds the payload, and dispatch queues it and records it under the
 * command name, wrapping it for relay unless mode is 0. parseResponse decodes the reply into the
 * descriptors shared through BaseCommand and flags whether two descriptors of type -1 share an
 * address. It also fails the result when the file system stream is larger than a descriptor of
 * storage type 1. The constructor picks the name and id by mode: mode 1 makes a relay command that
 * carries id 7168 inside id 3329.
 */
package app.device.command;

import app.fota2.FotaResult;
import app.partition.ByteHolder;
import app.partition.PartitionDescriptor;
import bytes.ByteUtil;
import command.base.BaseCommand;
import fota.manager.FotaManager;
import lorvevel.listeners.AncLogHelper;
import packet2.CommandPacket;
import packet2.PacketStatus;
import packet.DataPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class QueryPartitionCommand extends BaseCommand
{
    public final FotaManager session;
    /**
     * Partitions to query; each holder's value byte becomes an id in the request.
     */
    public final ByteHolder[] partitions;
    // 1 sends the query as a relay command
    public final int mode;

    /**
     * Any mode other than 1 sets up the direct query with id 7168. Mode 1 sets id 3329 and records
     * 7168 as the relay command id; both forms expect response type 93.
     */
    public QueryPartitionCommand(FotaManager dev, ByteHolder[] holders, int mode)
    {
        super(dev);
        this.mode = mode;
        if (mode != 1)
        {
            name = "00_QueryPartitionInfo";
            commandId = 7168;
            responseType = 93;
            partitions = holders;
            session = dev;
            return;
        }
        name = "00_QueryPartitionInfoRelay";
        commandId = 3329;
        responseType = 93;
        relayCommandId = 7168;
        relayResponseType = 93;
        isRelay = true;
        partitions = holders;
        session = dev;
    }

    @Override
    public final void execute()
    {
        // Both branches build and dispatch in the same way, and mode only matters inside dispatch.
        // If writing the payload fails, the trace is printed and nothing is sent.
        switch (mode)
        {
            case 1:
                CommandPacket commFotaEx;
                try
                {
                    commFotaEx = createRequest();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    return;
                }

                dispatch(commFotaEx);
                return;
            default:
                CommandPacket comm;
                try
                {
                    comm = createRequest();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    return;
                }

                dispatch(comm);
                return;
        }
    }

    @Override
    public final PacketStatus parseResponse(int type, byte[] resp, byte statusCode, int respLength)
    {
        PartitionDescriptor partition;

        switch (mode)
        {
            case 1:
                AncLogHelper.logValue("resp status: ", statusCode, logger, name);
                // Decoding first replaces the shared descriptors, so the size check below runs
                // against the partitions the device just reported.
                parseResponse(resp);
                for (int i = 0; i < partitionDescriptors.length; i++)
                {
                    partition = partitionDescriptors[i];
                    if (partition.storageType == 1)
                    {
                        // The 32-bit length is cast to int, so a length of 0x80000000 or more
                        // becomes negative and any non-negative stream size exceeds it.
                        int u = (int) ByteUtil.readUInt32(partition.length);
                        if (session.fotaFileSystemInputStreamSize > u)
                        {
                            logger.d(name, "mFotaFileSystemInputStreamSize size " + session.fotaFileSystemInputStreamSize + " > " + u);
                            // The status is replaced with the ordinal of FILESYSTEM_SIZE_FAIL
                            // before resolveStatus sees it, and fotaResult keeps the reason. With
                            // several matching descriptors, each one only repeats the same values.
                            statusCode = (byte) FotaResult.FILESYSTEM_SIZE_FAIL.ordinal();
                            fotaResult = FotaResult.FILESYSTEM_SIZE_FAIL;
                        }
                    }
                }

                return resolveStatus(statusCode);
            default:
                AncLogHelper.logValue("resp status: ", statusCode, logger, name);
                // Same decoding and size check as the relay branch.
                parseResponse(resp);
                for (int i = 0; i < partitionDescriptors.length; i++)
                {
                    partition = partitionDescriptors[i];
                    if (partition.storageType == 1)
                    {
                        int u = (int) ByteUtil.readUInt32(partition.length);
                        if (session.fotaFileSystemInputStreamSize > u)
                        {
                            logger.d(name, "mFotaFileSystemInputStreamSize size " + session.fotaFileSystemInputStreamSize + " > " + u);
                            statusCode = (byte) FotaResult.FILESYSTEM_SIZE_FAIL.ordinal();
                            fotaResult = FotaResult.FILESYSTEM_SIZE_FAIL;
                        }
                    }
                }

                return resolveStatus(statusCode);
        }
    }

    public final void dispatch(CommandPacket pack)
    {
        Map map;
        DataPacket p_value;
        ConcurrentLinkedQueue q = commandQueue;

        // Mode 0 queues the packet as built. Every other mode queues the relay wrapper instead,
        // and the map entry under the name holds whichever object was queued.
        switch (mode)
        {
            case 0:
                q.offer(pack);

                map = commandMap;
                map.put(name, pack);
                break;
            default:
                p_value = wrapRelay(pack);

                q.offer(p_value);

                map = commandMap;
                map.put(name, p_value);
                break;
        }
    }


    public final CommandPacket createRequest() throws IOException
    {
        ByteArrayOutputStream o = null;
        byte[] req = null;

        // Example: two holders with values 3 and 4 give the bytes 02 FF 03 FF 04. The count is
        // written with write(int), which keeps only its low 8 bits.
        switch (mode)
        {
            case 1:
                o = new ByteArrayOutputStream();
                // Request: count, then 0xFF and the id for each partition
                o.write(partitions.length);

                for (int i_1 = 0; i_1 < partitions.length; i_1++)
                {
                    ByteHolder ii_1 = partitions[i_1];
                    byte b = ii_1.value;
                    byte[] format = {(byte)0xff, b};
                    o.write(format);
                }

                req = o.toByteArray();
                return new CommandPacket((byte)0x5A, 7168, req);
            default:
                o = new ByteArrayOutputStream();
                // Request: count, then 0xFF and the id for each partition
                o.write(partitions.length);

                for (int i_1 = 0; i_1 < partitions.length; i_1++)
                {
                    ByteHolder ii_1 = partitions[i_1];
                    byte b = ii_1.value;
                    byte[] format = {(byte)0xff, b};
                    o.write(format);
                }

                req = o.toByteArray();
                return new CommandPacket((byte)0x5A, 7168, req);
        }
    }

    public final void parseResponse(byte[] buffer)
    {
        PartitionDescriptor[] partitions;
        switch (mode)
        {
            case 1:
                // The descriptors decoded from the response are stored both on this command and in
                // the static BaseCommand.partitions.
                partitions = PartitionDescriptor.parseDescriptors(buffer);

                BaseCommand.partitions = partitionDescriptors = partitions;

                // The same-address flag is changed only when exactly two descriptors come back;
                // for any other count the manager keeps its earlier value.
                if (partitions.length == 2)
                {
                    PartitionDescriptor part1 = partitions[0];
                    PartitionDescriptor part2 = partitions[1];
                    // Both descriptors must be of type -1. Equal 32-bit addresses, such as both
                    // 0x00010000, set the flag true, and different addresses set it false. If
                    // either descriptor has another type, the flag is set false.
                    if (part1.type == -1 && part2.type == -1)
                    {
                        if (ByteUtil.readUInt32(part1.address) == ByteUtil.readUInt32(part2.address))
                        {
                            manager.setSameAddress(true);
                        }
                        else
                        {
                            manager.setSameAddress(false);
                        }
                    }
                    else
                    {
                        manager.setSameAddress(false);
                    }
                }

                return;
            default:
                // Same decoding and same-address check as mode 1.
                partitions = PartitionDescriptor.parseDescriptors(buffer);

                BaseCommand.partitions = partitionDescriptors = partitions;

                if (partitions.length == 2)
                {
                    PartitionDescriptor part1 = partitions[0];
                    PartitionDescriptor part2 = partitions[1];
                    if (part1.type == -1 && part2.type == -1)
                    {
                        if (ByteUtil.readUInt32(part1.address) == ByteUtil.readUInt32(part2.address))
                        {
                            manager.setSameAddress(true);
                        }
                        else
                        {
                            manager.setSameAddress(false);
                        }
                    }
                    else
                    {
                        manager.setSameAddress(false);
                    }
                }
        }
    }
}
