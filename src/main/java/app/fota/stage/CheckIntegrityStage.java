/*
 * Asks the device to check its firmware image, sending the device's integrityFlag as the only
 * payload byte. The request is stored in pending under the stage name so that onResponse can find
 * it. A zero reply index marks it Success, and any other index marks it NotSend.
 */
package app.fota.stage;

import app.fota.Device;
import command.FotaCommand;
import command.base.BaseCommand;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * FOTA Check Integrity Stage - Command ID 7169
 * Verifies integrity of firmware image on device
 */
public final class CheckIntegrityStage extends BaseCommand {
    public CheckIntegrityStage(Device device) {
        super(device);
        name = "00_CheckIntegrity";
        id = 0x1C01; // 7169
        group = 0x5B; // 91
        this.type = FotaCommand.CheckIntegrity;
    }

    @Override
    public final void buildRequest() {
        CommandPacket request = new CommandPacket((byte) 0x5A, id, new byte[]{device.integrityFlag});
        queue.offer(request);
        pending.put(name, request);
    }

    @Override
    public final void onResponse(int status, byte[] payload, byte actualIndex, int seqId) {
        logger.d(name, "resp status: " + actualIndex);
        CommandPacket cmdPacket = (CommandPacket) pending.get(name);
        if (actualIndex == 0) {
            cmdPacket.status = PacketStatus.Success;
            // On success, byte 7 of the reply payload is logged as the storage type.
            logger.d(name, "storageType:" + payload[7]);
        } else {
            cmdPacket.status = PacketStatus.NotSend;
        }

    }
}
