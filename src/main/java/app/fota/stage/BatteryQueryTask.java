package app.fota.stage;

import app.fota.Device;
import command.FotaCommand;
import command.FotaResult;
import command.base.BaseCommand;
import packet2.CommandPacket;
import packet2.PacketStatus;
import race.CompareCommand;

/**
 * Reads the battery level of one side (0x1C1E, written from its callers); a level below the
 * update's threshold stops the update with BATTERY_LOW.
 */
public final class BatteryQueryTask extends BaseCommand {
    public final byte role;

    public BatteryQueryTask(Device device, byte role) {
        super(device);
        this.role = role;
        name = "00_TwsGetBatery";
        id = CompareCommand.BATTERY;
        group = 0x5D;
        type = FotaCommand.TwsGetBatery;
    }

    @Override
    public void buildRequest() {
        CommandPacket request = new CompareCommand(6, new byte[]{role});
        queue.offer(request);
        pending.put(name, request);
    }

    @Override
    public void onResponse(int raceId, byte[] packet, byte status, int raceType) {
        // byte 7 the side, byte 8 its level
        if (status != 0 && handleStatus(status) == PacketStatus.Error) {
            return;
        }
        if (packet.length < 9 || packet[7] != role) {
            return;
        }
        int level = packet[8] & 0xFF;
        logger.d(name, "role " + role + ", battery " + level + ", threshold " + device.batteryThreshold);
        if (level < device.batteryThreshold) {
            result = FotaResult.BATTERY_LOW;
            failed = true;
            return;
        }
        pending.get(name).status = PacketStatus.Success;
    }
}
