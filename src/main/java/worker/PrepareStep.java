/*
 * Sends one start command and reads its single answer: status zero marks the command done so the
 * stage completes, while a nonzero status flags the stage's error with the start-failure result.
 */
package worker;

import fota.FotaHost;
import fota.FotaResult;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Tells the device that an update starts (0x1C08): code 3 for a pair of earbuds, 1 for one
 * device.
 */
public final class PrepareStep extends FotaStep {
    public final boolean isDual;

    public PrepareStep(FotaHost host, boolean isDual) {
        super(host);
        this.isDual = isDual;
        this.raceId = 0x1C08;
        // Responses are matched with type 0x5D here, not the base default 0x5B.
        this.raceType = 0x5D;
        this.stepName = "00_Start";
    }

    @Override
    public void prepare() {
        CommandPacket command = new CommandPacket((byte) 0x5A, 0x1C08, new byte[]{(byte) (isDual ? 3 : 1), 0});
        cmdQueue.offer(command);
        cmdMap.put(stepName, command);
    }

    @Override
    public boolean onResponse(byte[] packet, byte status, int raceType) {
        CommandPacket command = cmdMap.get(stepName);
        if (command.status == PacketStatus.Success) {
            return false;
        }
        // A failed answer still counts as a response, but the command keeps its unsuccessful mark,
        // so only errorOccurred reports the failure.
        if (status != 0) {
            errorOccurred = true;
            errorResult = FotaResult.FOTA_START_FAIL;
            return true;
        }
        command.status = PacketStatus.Success;
        return true;
    }
}
