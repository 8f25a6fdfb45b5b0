package worker;

import fota.FotaHost;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Asks the device how many commands it takes in flight (0x1C1C). An answer above 1 (bytes 7..8,
 * low first) turns on long packet mode with that many commands per send. A device that does not
 * answer is passed over by the manager.
 */
public final class ConnectStep extends FotaStep {

    public ConnectStep(FotaHost host) {
        super(host);
        this.raceId = 0x1C1C;
        this.stepName = "00_QueryTransmitInterval";
    }

    @Override
    public void prepare() {
        CommandPacket command = new CommandPacket((byte) 0x5A, 0x1C1C, null);
        cmdQueue.offer(command);
        cmdMap.put(stepName, command);
    }

    @Override
    public boolean onResponse(byte[] packet, byte status, int raceType) {
        CommandPacket command = cmdMap.get(stepName);
        if (command.status == PacketStatus.Success || status != 0 || packet.length < 9) {
            return false;
        }
        command.status = PacketStatus.Success;
        int count = ((packet[8] & 0xFF) << 8) | (packet[7] & 0xFF);
        host.setWaiting(count > 1);
        host.sendCommand(packet[1], (short) count);
        return true;
    }
}
