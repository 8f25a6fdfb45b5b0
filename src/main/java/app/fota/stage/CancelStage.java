/*
 * Sends a FOTA cancel request and handles its reply. buildRequest queues the packet and stores it
 * in pending under the stage name, and onResponse looks it up by that name to set its status. A
 * zero reply index clears the shared CommandPacket.active flag and reports a user cancel to the
 * task manager. Any other index marks the packet NotSend.
 */
package app.fota.stage;

import app.fota.Device;
import command.FotaCommand;
import command.FotaResult;
import command.base.BaseCommand;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * FOTA Cancel Stage - Command ID 7171
 * Sends cancellation request to device
 */
public final class CancelStage extends BaseCommand {

    public boolean extraFlag = false;
    public final byte zeroFlag;

    public CancelStage(Device device, boolean isLeft) {
        super(device);
        name = "00_Cancel";
        id = 0x1C03; // 7171
        group = 0x5B; // 91
        zeroFlag = 0x00;
        extraFlag = isLeft;
        this.type = FotaCommand.Cancel;
        timeout = 3000;
    }

    @Override
    public final void buildRequest() {
        // isLeft true sends code 3 and false sends 1, so the payload becomes {0x07, 3, 0x00} or
        // {0x07, 1, 0x00}.
        int code = extraFlag ? 3 : 1;
        CommandPacket request = new CommandPacket((byte) 0x5A, 0x1C03, new byte[]{0x07, (byte) code, zeroFlag});
        queue.offer(request);
        pending.put(name, request);
    }

    @Override
    public final void onResponse(int status, byte[] payload, byte actualIndex, int seqId) {
        logger.d(name, "resp status: " + actualIndex);
        CommandPacket cmdPacket = (CommandPacket) pending.get(name);
        if (actualIndex == 0) {
            cmdPacket.status = PacketStatus.Success;
            CommandPacket.active = false;
            taskManager.report(FotaCommand.None, FotaResult.USER_CANCELLED);
        } else {
            cmdPacket.status = PacketStatus.NotSend;
        }
    }
}
