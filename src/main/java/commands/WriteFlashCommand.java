package commands;

import app.fota2.FotaOpcode;
import bytes.ByteUtil;
import command.base.BaseCommand;
import device.DeviceRole2;
import fota.manager.FotaManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Writes the agent's image into its partition (0x0402, written from its callers): 256-byte pages
 * with checksum and address, four to a command, blank pages left out; the device answers with the
 * addresses it wrote.
 */
public final class WriteFlashCommand extends BaseCommand {

    public WriteFlashCommand(FotaManager manager) {
        super(manager);
        name = "12_WriteFlash";
        commandId = 0x0402;
        fotaOpcode = FotaOpcode.WriteFlash;
    }

    @Override
    public void execute() {
        refreshEntries();
        byte partition = partitionDescriptors.length > 0 ? partitionDescriptors[0].type : 0;
        for (CommandPacket request : writePackets(pendingEntries, partition)) {
            commandQueue.offer(request);
            commandMap.put(ByteUtil.toHexString("", request.address), request);
        }
        partSizes[DeviceRole2.AGENT.getId()] = commandMap.size();
    }

    @Override
    public PacketStatus parseResponse(int raceId, byte[] packet, byte status, int raceType) {
        return parseWriteResponse(packet, status);
    }
}
