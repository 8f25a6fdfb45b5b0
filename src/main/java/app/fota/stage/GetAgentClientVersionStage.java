/*
 * Queries the firmware version of the agent or its partner and stores it on the device.
 * buildRequest sends the role id given to the constructor as the only payload byte. onResponse
 * marks the pending packet, parses the reply, and for a known role saves the version text on the
 * device and passes it to the listener dispatcher.
 */
package app.fota.stage;

import app.fota.Device;
import bytes.ByteUtil;
import command.FotaCommand;
import command.base.BaseCommand;
import device.DeviceRole2;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * FOTA Get Agent/Client Version Stage - Command ID 7175
 * Queries version information from Agent or Client device
 */
public final class GetAgentClientVersionStage extends BaseCommand {
    /**
     * Defaults to the agent role, but the constructor overwrites it with its id argument.
     */
    public byte clientId = DeviceRole2.AGENT.getId();

    /**
     * Constructor with ID
     * @param device Device instance
     * @param id Role id of the device to query the version from
     */
    public GetAgentClientVersionStage(Device device, byte id) {
        super(device);
        name = "00_GetAgentClientVersion";
        this.id = 0x1C07; // 7175
        this.clientId = id;
        group = 0x5D; // 93
        this.type = FotaCommand.GetAgentClientVersion;
    }

    @Override
    public final void buildRequest() {
        CommandPacket request = new CommandPacket((byte) 0x5A, id, new byte[]{clientId});
        queue.offer(request);
        pending.put(name, request);
    }

    @Override
    public final void onResponse(int status, byte[] payload, byte actualIndex, int seqId) {
        logger.d(name, "resp status: " + actualIndex);
        CommandPacket cmdPacket = (CommandPacket) pending.get(name);

        if (actualIndex != 0) {
            cmdPacket.status = PacketStatus.NotSend;
            return;
        }
        cmdPacket.status = PacketStatus.Success;

        // Parse response
        if (payload == null || payload.length < 9) {
            return;
        }
        // In this reply, byte 7 is the role id, byte 8 is the version length, and the version text
        // starts at byte 9.
        byte deviceId = payload[7];
        byte length = payload[8];

        // The length must be positive and fit in the bytes after index 9; a 14-byte payload allows
        // at most 5. A byte value above 127 reads as negative and is skipped.
        if (length > 0 && length <= payload.length - 9) {
            byte[] verBytes = new byte[length];
            System.arraycopy(payload, 9, verBytes, 0, length);
            
            // Ids other than agent or partner leave both stored versions unchanged.
            if (deviceId == DeviceRole2.AGENT.getId()) {
                device.agentVersion = ByteUtil.bytesToString(verBytes);
                device.listenerDispatcher.notifyStringResponse(DeviceRole2.AGENT.getId(), device.agentVersion);
            } else if (deviceId == DeviceRole2.PARTNER.getId()) {
                device.partnerVersion = ByteUtil.bytesToString(verBytes);
                device.listenerDispatcher.notifyStringResponse(DeviceRole2.PARTNER.getId(), device.partnerVersion);
            }
        }
    }
}
