package relay;

import app.fota2.FotaOpcode;
import bytes.ByteUtil;
import command.base.BaseCommand;
import device.DeviceRole2;
import fota.manager.FotaManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Writes the partner's image through the relay (0x0402 inside 0x0D01, written from its callers),
 * in the agent's write format; matched by the first address the partner echoes.
 */
public final class PartitionWriteCommand extends BaseCommand {

    public PartitionWriteCommand(FotaManager manager) {
        super(manager);
        name = "12_WriteFlashRelay";
        commandId = 0x0D01;
        responseType = 0x5D;
        relayCommandId = 0x0402;
        relayResponseType = 0x5B;
        isRelay = true;
        fotaOpcode = FotaOpcode.TwsWriteFlash;
    }

    @Override
    public void execute() {
        byte partition = partitionDescriptors.length > 0 ? partitionDescriptors[0].type : 0;
        for (CommandPacket request : writePackets(manager.partnerEntries, partition)) {
            commandQueue.offer(toRelayPacket(request));
            commandMap.put(ByteUtil.toHexString("", request.address), request);
        }
        partSizes[DeviceRole2.PARTNER.getId()] = commandMap.size();
    }

    @Override
    public PacketStatus parseResponse(int raceId, byte[] packet, byte status, int raceType) {
        return parseWriteResponse(packet, status);
    }
}
