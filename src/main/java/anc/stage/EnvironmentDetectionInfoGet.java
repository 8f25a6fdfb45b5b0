/*
 * Requests environment detection data with command 0xe18 and turns a valid reply into an
 * EnvironmentInfo for the listener manager. buildCommand queues a single one-byte request.
 * parseResponse checks the length and the echoed info type, then decodes five fields from bytes 8
 * to 16.
 */
package anc.stage;

import anc.model.EnvironmentInfo;
import bytes.ByteUtil;
import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.AncManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

public final class EnvironmentDetectionInfoGet extends CommandStage {

    public final int infoType;

    public EnvironmentDetectionInfoGet(AncManager context) {
        super(context);
        this.name = "AncStageGetEnvironmentDetectionInfo1562";
        this.cmdId = 0xe18;
        this.respType = (byte) 0x5b;
        this.infoType = 3;
    }

    @Override
    public final void buildCommand() {

        /**
         * Send 0x0E18 with {0x03}
         */
        byte[] payload = new byte[1];

        payload[0] = (byte) infoType;

        CommandPacket cmdPacket = new CommandPacket((byte) 90, cmdId, payload);
        cmdQueue.offer(cmdPacket);
        sentCmds.put(name, cmdPacket);
    }

    @Override
    public final void parseResponse(int type, byte[] data, byte pktLen, int status) {
        AncLogHelper.logHexBytes("", data, new StringBuilder("resp packet: "), logger, name);

        CommandPacket cmdPacket = (CommandPacket) sentCmds.get(name);
        // A reply for another command, or one shorter than 17 bytes, fails with status code -1.
        if (type == cmdId && data.length >= 17) {

            if (data[7] != infoType) {
                respSuccess = false;
                cmdPacket.status = PacketStatus.NotSend;
                statusCode = -1;
                return;
            }

            // Each 16-bit value is built from a byte pair passed higher offset first.
            double temperatue_int = ByteUtil.bytesToShort(data[9], data[8]);
            double temperatue_fraction = ByteUtil.bytesToShort(data[11], data[10]);
            byte sensor_status_0 = data[12];
            short measurement = ByteUtil.bytesToShort(data[14], data[13]);
            short wind_velocity = ByteUtil.bytesToShort(data[16], data[15]);

            // Both temperature parts are in hundredths, so a raw 2150 becomes 21.5.
            temperatue_int = temperatue_int / 100;
            temperatue_fraction = temperatue_fraction / 100;

            EnvironmentInfo environmentInfo = new EnvironmentInfo(sensor_status_0, temperatue_int, temperatue_fraction, measurement, wind_velocity);

            // The third argument holds the status code handleResp read from byte 6; the info is
            // built before this check but reported only when that code is zero.
            if (pktLen == 0) {
                cmdPacket.status = PacketStatus.Success;
                respSuccess = true;
                statusCode = 0;
                manager.notifyEnvironmentDetectionInfo(environmentInfo);
            } else
                cmdPacket.status = PacketStatus.NotSend;

        } else {
            respSuccess = false;
            cmdPacket.status = PacketStatus.NotSend;
            statusCode = -1;
            return;
        }
    }
}
