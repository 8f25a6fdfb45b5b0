/*
 * Requests either environment detection info or wind info with command 0xe15, depending on the
 * constructor's mode. The constructor picks the name and info type: 2 for wind when mode is 1, and
 * 3 otherwise. buildCommand sends that type as a one-byte payload, and parseResponse decodes the
 * reply along a path chosen again by mode. Environment data reaches the listener manager as an
 * EnvironmentInfo, while wind data goes straight to each registered callback.
 */
package anc.stage;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import anc.model.EnvironmentInfo;
import bytes.ByteUtil;
import lorvevel.listeners.AncCallback;
import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.AncManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

public final class WindOrEnvironmentInfoGet extends CommandStage {

    public final int mode;
    public final int infoType;

    public WindOrEnvironmentInfoGet(AncManager context, int mode) {
        super(context);
        this.mode = mode;
        // Any mode other than 1 uses info type 3.
        if (mode != 1) {
            this.name = "AncStageGetEnvironmentDetectionInfo";
            this.cmdId = 0xe15;
            this.respType = (byte) 0x5b;
            this.infoType = 3;
            return;
        }
        this.infoType = 2;
        this.name = "AncStageGetWindInfo";
        this.cmdId = 0xe15;
        this.respType = (byte) 0x5b;
    }

    @Override
    public final void buildCommand() {
        Map linkedHashMap = this.sentCmds;
        ConcurrentLinkedQueue concurrentLinkedQueue = this.cmdQueue;
        CommandPacket commandPacket;
        // Both branches send the same single byte, the info type.
        switch (this.mode) {
            case 0:
                byte[] payload = new byte[1];
                payload[0] = (byte) this.infoType;
                commandPacket = new CommandPacket((byte) 90, this.cmdId, payload);
                concurrentLinkedQueue.offer(commandPacket);
                linkedHashMap.put(this.name, commandPacket);
                return;
            default:
                byte[] payload2 = new byte[1];
                payload2[0] = (byte) this.infoType;
                commandPacket = new CommandPacket((byte) 90, this.cmdId, payload2);
                concurrentLinkedQueue.offer(commandPacket);
                linkedHashMap.put(this.name, commandPacket);
                return;
        }
    }

    @Override
    public final void parseResponse(int type, byte[] data, byte status, int pktType) {
        CommandPacket cmdPacket;
        // Only mode 0 takes the environment path; every other mode, including 1, takes the wind
        // path, so a mode such as 2 expects info type 3 but is decoded as wind.
        switch (this.mode) {
            case 0:
                AncLogHelper.logHexBytes("", data, new StringBuilder("resp packet: "), logger, name);
                cmdPacket = (CommandPacket) this.sentCmds.get(this.name);
                // Fails with -1 if the reply is for another command, is shorter than 17 bytes, or
                // echoes a different info type.
                if (type != this.cmdId || data.length < 17 || data[7] != this.infoType) {
                    this.respSuccess = false;
                    cmdPacket.status = PacketStatus.NotSend;
                    this.statusCode = (byte) -1;
                    return;
                }
                double temperatue_int = (double) ByteUtil.bytesToShort(data[9], data[8]);
                double temperatue_fraction = (double) ByteUtil.bytesToShort(data[11], data[10]);
                byte sensor_status_0 = data[12];
                short distance = ByteUtil.bytesToShort(data[14], data[13]);
                short velocity = ByteUtil.bytesToShort(data[16], data[15]);
                // Temperatures are in hundredths, so a raw 2534 gives 25.34.
                EnvironmentInfo environmentInfo = new EnvironmentInfo(sensor_status_0, temperatue_int / 100.0d, temperatue_fraction / 100.0d, distance, velocity);
                // status is the byte handleResp read at offset 6; a nonzero value leaves the info
                // unreported.
                if (status == (byte) 0) {
                    cmdPacket.status = PacketStatus.Success;
                    this.respSuccess = true;
                    this.statusCode = (byte) 0;
                    this.manager.notifyEnvironmentDetectionInfo(environmentInfo);
                    return;
                }
                cmdPacket.status = PacketStatus.NotSend;
                return;
            default:
                AncLogHelper.logHexBytes("", data, new StringBuilder("resp packet: "), logger, name);
                cmdPacket = (CommandPacket) this.sentCmds.get(this.name);
                // Needs 13 bytes so that byte 12 exists; bytes 10 and 11 are not forwarded.
                if (type == this.cmdId && data.length >= 13 && data[7] == this.infoType) {
                    byte[] windData = new byte[3];
                    windData[0] = data[8];
                    windData[1] = data[9];
                    windData[2] = data[12];
                    cmdPacket.status = PacketStatus.Success;
                    this.respSuccess = true;
                    this.statusCode = (byte) 0;
                    // Byte 6 serves as the role here, and it is the same byte handleResp used as
                    // the status code; because statusCode was set to 0 above, handleResp reports
                    // success whatever that byte holds.
                    byte role = data[6];
                    this.manager.logger.d("LorvevelAncListenerMgr", "notifyWindInfo");
                    // Callbacks are invoked directly rather than through a manager notify method,
                    // and null entries are skipped.
                    for (AncCallback callback : (Collection<AncCallback>) this.manager.listeners.values()) {
                        if (callback != null) {
                            callback.onDataArray(role, windData);
                        }
                    }
                    return;
                }
                this.respSuccess = false;
                this.statusCode = (byte) -1;
                cmdPacket.status = PacketStatus.NotSend;
                return;
        }
    }
}
