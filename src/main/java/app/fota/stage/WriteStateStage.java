/*
 * Writes an upgrade state value to the device and leaves judging the reply index to the base
 * class's handleStatus.
 */
package app.fota.stage;

import app.fota.Device;
import command.FotaCommand;
import command.base.BaseCommand;
import packet2.CommandPacket;

/**
 * FOTA Write State Stage - Command ID 7174
 * Writes upgrade state to device
 */
public final class WriteStateStage extends BaseCommand {
    public final int stateValue;

    public WriteStateStage(Device device, int state) {
        super(device);
        this.name = "00_WriteState";
        this.id = 0x1C06; // 7174
        this.group = 0x5B; // 91
        this.stateValue = state;
        this.type = FotaCommand.WriteState;
    }

    @Override
    public final void buildRequest() {
        // The state goes out as two bytes, low byte first, and only its low 16 bits are sent:
        // 0x0123 becomes {0x23, 0x01} and 0x10001 becomes {0x01, 0x00}.
        byte[] stateBytes = new byte[2];
        stateBytes[0] = (byte) (stateValue & 255);
        stateBytes[1] = (byte) ((stateValue >> 8) & 255);

        CommandPacket request = new CommandPacket((byte) 0x5A, id, stateBytes);
        queue.offer(request);
        pending.put(name, request);
    }

    @Override
    public final void onResponse(int status, byte[] payload, byte actualIndex, int seqId) {
        logger.d(name, "resp status: " + actualIndex);
        handleStatus(actualIndex);
    }
}
