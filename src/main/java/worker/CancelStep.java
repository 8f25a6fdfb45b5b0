package worker;

import fota.FotaHost;
import fota.FotaResult;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Cancels the update on the device (0x1C03 with {7, 3 for a pair or 1 for one device, 0}); the
 * device's answer ends the update as cancelled by the user.
 */
public final class CancelStep extends FotaStep {
    public final boolean isDual;

    public CancelStep(FotaHost host, boolean isDual) {
        super(host);
        this.isDual = isDual;
        this.raceId = 0x1C03;
        this.timeoutMs = 3000;
        this.stepName = "00_Cancel";
    }

    @Override
    public void prepare() {
        CommandPacket command = new CommandPacket((byte) 0x5A, 0x1C03, new byte[]{0x07, (byte) (isDual ? 3 : 1), 0});
        cmdQueue.offer(command);
        cmdMap.put(stepName, command);
    }

    @Override
    public boolean onResponse(byte[] packet, byte status, int raceType) {
        CommandPacket command = cmdMap.get(stepName);
        if (command.status == PacketStatus.Success || status != 0) {
            return false;
        }
        command.status = PacketStatus.Success;
        host.reportStatus(FotaResult.USER_CANCELED);
        return true;
    }
}
