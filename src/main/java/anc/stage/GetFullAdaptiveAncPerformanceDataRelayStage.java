/*
 * Requests adaptive ANC performance data through a relay. The inner command 3622 is wrapped by
 * newResultPacket, then queued and stored under name. cmdId 3329 and response type 0x5D are set
 * for the outer exchange. parseResponse requires the reply to echo subCmd, option and dataType,
 * reads a 16-bit length from bytes 8 and 9, and hands the bytes from offset 10 onward to the
 * manager.
 */
package anc.stage;

import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.AncManager;
import device.DeviceRole2;
import packet.DataPacket;
import packet2.CommandPacket;
import packet2.PacketStatus;
import bytes.ByteUtil;

public final class GetFullAdaptiveAncPerformanceDataRelayStage extends CommandStage {
    public final byte subCmd = 0x0F;
    public final byte option;
    public final byte dataType;

    public GetFullAdaptiveAncPerformanceDataRelayStage(AncManager manager, byte option, byte dataType) {
        super(manager);
        name = "AncStageGetFullAdaptiveAncPerformanceDataRelay";
        cmdId = 3329;
        respType = 0x5D;
        DeviceRole2 role = DeviceRole2.AGENT;
        relayCmdId = 3622;
        relayRespType = 0x5B;
        relayMode = true;
        this.option = option;
        this.dataType = dataType;
    }

    @Override
    public final void buildCommand() {
        // Body layout: 0x00, subCmd 0x0F, 0x02, 0x00, then option and dataType. Example: option 1
        // and dataType 3 give {0x00, 0x0F, 0x02, 0x00, 0x01, 0x03}.
        byte[] payload = new byte[]{0x00, subCmd, 0x02, 0x00, option, dataType};
        CommandPacket packet = new CommandPacket((byte) 0x5A, relayCmdId, payload);
        DataPacket dataPacket = newResultPacket(packet);
        cmdQueue.offer(dataPacket);
        sentCmds.put(name, dataPacket);
    }

    @Override
    public final void parseResponse(int responseCmdId, byte[] data, byte status, int i) {
        AncLogHelper.logHexBytes("", data, new StringBuilder("resp packet: "), logger, name);
        CommandPacket packet = (CommandPacket) sentCmds.get(name);
        // The reply is checked against relayCmdId rather than cmdId. The 12-byte minimum keeps
        // every index read below within range.
        boolean match =
                responseCmdId == relayCmdId
                        && data.length >= 12
                        && data[7] == subCmd
                        && data[10] == option
                        && data[11] == dataType;
        if (match) {
            int length = ByteUtil.bytesToU16(data[9], data[8]);
            // A zero length, or one longer than the bytes from offset 10 on, fails the response
            // like a mismatch but also logs the length. Example: a 20-byte reply allows at most
            // 10.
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
                // The copy starts at offset 10, which is where the echoed option and dataType
                // bytes sit, so it begins with them.
                System.arraycopy(data, 10, payload, 0, length);
                // relayMode is set to true by the constructor, so the data is reported for PARTNER
                // while it stays set.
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
