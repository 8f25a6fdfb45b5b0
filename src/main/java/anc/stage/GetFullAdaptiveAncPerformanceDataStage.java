/*
 * Requests adaptive ANC performance data directly with command 3622 and a six-byte body that names
 * option and dataType. The packet is queued and also stored under name. parseResponse accepts a
 * reply of at least 12 bytes that echoes subCmd at byte 7, option at byte 10 and dataType at byte
 * 11. It then checks the 16-bit length in bytes 8 and 9 and forwards a copy that starts at offset
 * 10.
 */
package anc.stage;

import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.AncManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import device.DeviceRole2;
import bytes.ByteUtil;

public final class GetFullAdaptiveAncPerformanceDataStage extends CommandStage {
    public final byte subCmd = 0x0F;
    public final byte option;
    public final byte dataType;

    public GetFullAdaptiveAncPerformanceDataStage(AncManager manager, byte option, byte dataType) {
        super(manager);
        name = "AncStageGetFullAdaptiveAncPerformanceData";
        cmdId = 3622;
        respType = 0x5B;
        DeviceRole2 role = DeviceRole2.AGENT;
        this.option = option;
        this.dataType = dataType;
    }

    @Override
    public final void buildCommand() {
        // Same six-byte layout as the relay stage, but sent as a plain command with no relay
        // wrapper.
        byte[] payload = new byte[]{0x00, subCmd, 0x02, 0x00, option, dataType};
        CommandPacket packet = new CommandPacket((byte) 0x5A, cmdId, payload);
        cmdQueue.offer(packet);
        sentCmds.put(name, packet);
    }

    @Override
    public final void parseResponse(int responseCmdId, byte[] data, byte status, int i) {
        AncLogHelper.logHexBytes("", data, new StringBuilder("resp packet: "), logger, name);
        CommandPacket packet = (CommandPacket) sentCmds.get(name);
        boolean match =
                responseCmdId == cmdId
                        && data.length >= 12
                        && data[7] == subCmd
                        && data[10] == option
                        && data[11] == dataType;
        if (match) {
            int length = ByteUtil.bytesToU16(data[9], data[8]);
            // The length must be at least 1 and at most data.length - 10. Example: a 30-byte reply
            // accepts a length from 1 to 20, and anything else fails the response after logging.
            if (length <= 0 || length > data.length - 10) {
                AncLogHelper.logValue("data_len = ", length, logger, name);
                respSuccess = false;
                statusCode = -1;
                packet.status = PacketStatus.NotSend;
            } else {
                packet.status = PacketStatus.Success;
                respSuccess = true;
                statusCode = 0;
                byte[] payload = new byte[length];
                System.arraycopy(data, 10, payload, 0, length);
                // This stage never sets relayMode itself, so the role reported here depends on the
                // inherited value of relayMode.
                manager.notifyFullAdaptiveAncPerformanceData(
                        relayMode ? DeviceRole2.PARTNER : DeviceRole2.AGENT, dataType, payload);
            }
        } else {
            respSuccess = false;
            statusCode = -1;
            packet.status = PacketStatus.NotSend;
        }
    }
}
