package relay;

import java.io.ByteArrayOutputStream;

import app.fota2.FotaOpcode;
import command.base.BaseCommand;
import fota.manager.FotaManager;
import packet2.CommandPacket;

/**
 * Stops the partner's update on a cancel (0x1C03 inside 0x0D01, written from its callers), in the
 * agent's stop format: 7 and the item count, then each item with the option byte.
 */
public final class PartitionPrepareCommand extends BaseCommand {
    public final byte[] items;
    public final byte option;

    public PartitionPrepareCommand(FotaManager manager, byte[] items, byte option) {
        super(manager);
        this.items = items;
        this.option = option;
        name = "06_StopRelay";
        commandId = 0x0D01;
        responseType = 0x5D;
        relayCommandId = 0x1C03;
        relayResponseType = 0x5D;
        isRelay = true;
        fotaOpcode = FotaOpcode.Cancel;
    }

    @Override
    public void execute() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(7);
        out.write(items.length);
        for (byte item : items) {
            out.write(item);
            out.write(option);
        }
        CommandPacket request = toRelayPacket(new CommandPacket(CommandPacket.TYPE_CMD, 0x1C03, out.toByteArray()));
        commandQueue.offer(request);
        commandMap.put(name, request);
    }
}
