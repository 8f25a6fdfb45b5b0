package relay;

import java.io.ByteArrayOutputStream;

import app.fota2.FotaOpcode;
import command.base.BaseCommand;
import fota.manager.FotaManager;
import packet2.CommandPacket;

/**
 * Has the partner check the integrity of its written image before the commit (0x1C01 inside
 * 0x0D01, written from its callers), with the type and role of each partition.
 */
public final class PartitionFinalizeCommand extends BaseCommand {

    public PartitionFinalizeCommand(FotaManager manager) {
        super(manager);
        name = "04_CheckIntegrityRelay";
        commandId = 0x0D01;
        responseType = 0x5D;
        relayCommandId = 0x1C01;
        relayResponseType = 0x5D;
        isRelay = true;
        fotaOpcode = FotaOpcode.CheckIntegrity;
    }

    @Override
    public void execute() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(partitionDescriptors.length);
        for (int i = 0; i < partitionDescriptors.length; i++) {
            out.write(partitionDescriptors[i].type);
            out.write(partitionDescriptors[i].role);
        }
        CommandPacket request = toRelayPacket(new CommandPacket(CommandPacket.TYPE_CMD, 0x1C01, out.toByteArray()));
        commandQueue.offer(request);
        commandMap.put(name, request);
    }
}
