/*
 * Builds the storage integrity check request from the shared partition descriptors and hands it
 * off to be sent. The payload is the descriptor count, then a type byte and a role byte for each
 * descriptor, packed into a 0x5A command packet with id 7169.
 */
package app.device.command;

import command.base.BaseCommand;
import fota.manager.FotaManager;
import packet2.CommandPacket;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class CheckIntegrityCommand extends BaseCommand
{
    public CheckIntegrityCommand(FotaManager dev)
    {
        super(dev);
        name = "04_CheckIntegrityStorage";
        commandId = 7169;
        responseType = 93;
    }

    @Override
    public final void execute()
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(partitionDescriptors.length);
        for (int i = 0; i < partitionDescriptors.length; i++)
        {
            // id and role of each partition
            o.write(partitionDescriptors[i].type);
            o.write(partitionDescriptors[i].role);
        }

        byte[] req = o.toByteArray();

        CommandPacket comm = new CommandPacket((byte)0x5A, 7169, req);

        // Queued for sending and recorded under the command name, so a later lookup by name finds
        // this packet.
        ConcurrentLinkedQueue q = commandQueue;
        q.offer(comm);

        LinkedHashMap map = commandMap;
        map.put(name, comm);
    }
}
