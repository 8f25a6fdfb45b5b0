package commands;

import java.io.ByteArrayOutputStream;

import app.fota2.FotaOpcode;
import bytes.ByteUtil;
import command.base.BaseCommand;
import fota.manager.FotaManager;
import packet2.CommandPacket;

/**
 * Ends the agent's transfer (written from its callers): writes the state "image written, waiting
 * for the commit" (0x0211) of each partition (0x1C06), which the next state query reads.
 */
public final class FinalizeCommand extends BaseCommand {
    public static final int WRITTEN = 0x0211;

    public FinalizeCommand(FotaManager manager) {
        super(manager);
        name = "04_WriteStateWritten";
        commandId = 0x1C06;
        responseType = 0x5D;
        fotaOpcode = FotaOpcode.WriteState;
    }

    @Override
    public void execute() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(partitionDescriptors.length);
        for (int i = 0; i < partitionDescriptors.length; i++) {
            out.write(partitionDescriptors[i].type);
            out.writeBytes(ByteUtil.shortToBytes((short) WRITTEN));
        }
        CommandPacket request = new CommandPacket(CommandPacket.TYPE_CMD, 0x1C06, out.toByteArray());
        commandQueue.offer(request);
        commandMap.put(name, request);
    }
}
