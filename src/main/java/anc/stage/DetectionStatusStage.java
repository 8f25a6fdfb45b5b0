/*
 * Reads or sets the wind or environment detection status with command 3607 and response type 0x5B.
 * The constructor taking a flag prepares a set, with value 0 or 1, and the other constructor
 * prepares a get, with value 2. Each constructor fixes detectionType at 0x00 for wind or 0x03 for
 * environment. buildCommand queues a two-byte body and records the packet under name.
 * parseResponse looks that packet up again, checks the echoed detectionType, and passes the
 * reported status to the manager's environment or wind notifier, chosen by variant.
 */
package anc.stage;

import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.AncManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class DetectionStatusStage extends CommandStage {
    // 0 and 2 report environment detection status, 1 and 3 wind detection status
    public final int variant;
    /**
     * Sent as the first body byte and expected back at response byte 7; 0x00 goes with the wind
     * names and 0x03 with the environment names.
     */
    public final int detectionType;
    /**
     * Sent as the second body byte: 1 or 0 for a set, following the flag, and 2 for a get.
     */
    public final int value;

    /**
     * In this constructor only variant 3 selects the wind settings; every other variant gets the
     * environment settings. Example: variant 3 with flag true gives detectionType 0x00 and value
     * 1.
     */
    public DetectionStatusStage(int variant, AncManager manager, boolean flag) {
        super(manager);
        this.variant = variant;

        if (variant == 3) {
            detectionType = 0x00;
            name = "AncStageSetWindDetectionStatus";
            cmdId = 3607;
            respType = 0x5B;
            value = flag ? 1 : 0;
        } else {
            detectionType = 0x03;
            name = "AncStageSetEnvironmentDetectionStatus";
            cmdId = 3607;
            respType = 0x5B;
            value = flag ? 1 : 0;
        }
    }

    /**
     * In this constructor only variant 1 selects the wind settings; every other variant gets the
     * environment settings, and value is 2 either way.
     */
    public DetectionStatusStage(AncManager manager, int variant) {
        super(manager);
        this.variant = variant;

        if (variant == 1) {
            detectionType = 0x00;
            value = 2;
            name = "AncStageGetWindDetectionStatus";
            cmdId = 3607;
            respType = 0x5B;
        } else {
            detectionType = 0x03;
            value = 2;
            name = "AncStageGetEnvironmentDetectionStatus";
            cmdId = 3607;
            respType = 0x5B;
        }
    }

    @Override
    public final void buildCommand() {
        Map sentCommands = sentCmds;
        ConcurrentLinkedQueue queue = cmdQueue;

        // All four branches build the same packet, so the variant changes the bytes only through
        // detectionType and value. Example: a wind get sends the body {0x00, 0x02}, and an
        // environment set with flag true sends {0x03, 0x01}.
        switch (variant) {
            case 0: {
                byte[] body = new byte[]{(byte) detectionType, (byte) value};
                CommandPacket packet = new CommandPacket((byte) 0x5A, cmdId, body);
                queue.offer(packet);
                // parseResponse finds the packet by this key to update its status; building again
                // replaces the earlier entry.
                sentCommands.put(name, packet);
                break;
            }
            case 1: {
                byte[] body = new byte[]{(byte) detectionType, (byte) value};
                CommandPacket packet = new CommandPacket((byte) 0x5A, cmdId, body);
                queue.offer(packet);
                sentCommands.put(name, packet);
                break;
            }
            case 2: {
                byte[] body = new byte[]{(byte) detectionType, (byte) value};
                CommandPacket packet = new CommandPacket((byte) 0x5A, cmdId, body);
                queue.offer(packet);
                sentCommands.put(name, packet);
                break;
            }
            default: {
                byte[] body = new byte[]{(byte) detectionType, (byte) value};
                CommandPacket packet = new CommandPacket((byte) 0x5A, cmdId, body);
                queue.offer(packet);
                sentCommands.put(name, packet);
                break;
            }
        }
    }

    /**
     * A response is accepted only if its command id matches, it has at least 9 bytes and byte 7
     * echoes detectionType. Bytes 6 and 8 are then forwarded to the manager. On a mismatch the
     * packet goes back to NotSend and statusCode becomes -1.
     */
    @Override
    public final void parseResponse(int responseCmdId, byte[] data, byte status, int length) {
        // Cases 0 and 1 always forward the device's byte 8. Case 2 and default forward the value
        // that was sent when status is 0.
        switch (variant) {
            case 0: {
                AncLogHelper.logHexBytes("", data, new StringBuilder("resp packet: "), logger, name);
                // buildCommand must have stored the packet under name first. Otherwise packet
                // is null and setting its status throws.
                CommandPacket packet = (CommandPacket) sentCmds.get(name);
                // The length check runs first, so bytes 6 to 8 exist before they are read.
                // detectionType is only 0 or 3, so comparing it with the signed byte is exact.
                boolean match = responseCmdId == cmdId
                        && data.length >= 9
                        && data[7] == detectionType;
                if (match) {
                    packet.status = PacketStatus.Success;
                    respSuccess = true;
                    statusCode = 0;
                    manager.notifyEnvironmentDetectionStatus(data[6], data[8]);
                } else {
                    respSuccess = false;
                    statusCode = -1;
                    packet.status = PacketStatus.NotSend;
                }
                break;
            }
            case 1: {
                AncLogHelper.logHexBytes("", data, new StringBuilder("resp packet: "), logger, name);
                CommandPacket packet = (CommandPacket) sentCmds.get(name);
                boolean match = responseCmdId == cmdId
                        && data.length >= 9
                        && data[7] == detectionType;
                if (match) {
                    packet.status = PacketStatus.Success;
                    respSuccess = true;
                    statusCode = 0;
                    manager.notifyWindDetectionStatus(data[6], data[8]);
                } else {
                    respSuccess = false;
                    statusCode = -1;
                    packet.status = PacketStatus.NotSend;
                }
                break;
            }
            case 2: {
                AncLogHelper.logHexBytes("", data, new StringBuilder("resp packet: "), logger, name);
                CommandPacket packet = (CommandPacket) sentCmds.get(name);
                boolean match = responseCmdId == cmdId
                        && data.length >= 9
                        && data[7] == detectionType;
                if (match) {
                    packet.status = PacketStatus.Success;
                    respSuccess = true;
                    statusCode = 0;
                    // With status 0 the sent value is reported in place of byte 8. Example: an
                    // environment set with flag false notifies (data[6], 0), whatever byte 8
                    // holds.
                    if (status == 0) {
                        manager.notifyEnvironmentDetectionStatus(data[6], (byte) value);
                    } else {
                        manager.notifyEnvironmentDetectionStatus(data[6], data[8]);
                    }
                } else {
                    respSuccess = false;
                    statusCode = -1;
                    packet.status = PacketStatus.NotSend;
                }
                break;
            }
            default: {
                AncLogHelper.logHexBytes("", data, new StringBuilder("resp packet: "), logger, name);
                CommandPacket packet = (CommandPacket) sentCmds.get(name);
                boolean match = responseCmdId == cmdId
                        && data.length >= 9
                        && data[7] == detectionType;
                if (match) {
                    packet.status = PacketStatus.Success;
                    respSuccess = true;
                    statusCode = 0;
                    // The same rule applies to wind. Example: a set with flag true and status 0
                    // notifies (data[6], 1).
                    if (status == 0) {
                        manager.notifyWindDetectionStatus(data[6], (byte) value);
                    } else {
                        manager.notifyWindDetectionStatus(data[6], data[8]);
                    }
                } else {
                    respSuccess = false;
                    statusCode = -1;
                    packet.status = PacketStatus.NotSend;
                }
                break;
            }
        }
    }
}
