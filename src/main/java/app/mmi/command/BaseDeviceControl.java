package app.mmi.command;

import app.mmi3.MmiManager;
import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Reads the agent's battery level (command 3286 with payload 0), as the relayed "GetBatteryRelay"
 * request does for the partner, and reports it with the AGENT role.
 */
public final class BaseDeviceControl extends BaseStage {

    public BaseDeviceControl(MmiManager manager) {
        super(manager);
        stageName = "GetBattery";
        commandId = 3286;
        moduleId = 91;
    }

    @Override
    public void buildRequest() {
        CommandPacket packet = new CommandPacket((byte) 90, commandId, new byte[]{0});
        requestQueue.offer(packet);
        pendingPackets.put(stageName, packet);
    }

    @Override
    public void onResponse(int id, byte[] packet, byte status, int type) {
        AncLogHelper.logValue("resp status: ", status, logger, stageName);
        CommandPacket sent = pendingPackets.get(stageName);
        if (status != 0 || packet.length < 9) {
            sent.status = PacketStatus.NotSend;
            return;
        }
        done = true;
        sent.status = PacketStatus.Success;
        listenerManager.notifyPairStatus(DeviceRole2.AGENT.getId(), packet[8]);
    }
}
