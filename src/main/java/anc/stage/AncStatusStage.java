/*
 * Sends either an ANC-on command (0xe06) or a full adaptive-ANC status query (0xe26), depending on
 * the type fixed at construction. The constructor fills cmdId, param and name. buildCommand queues
 * one packet and records it in sentCmds under that name, and parseResponse fetches the same packet
 * back by name to set its status and report results through the listener manager.
 */
package anc.stage;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import anc.model.AdaptiveAncStatus;
import anc.model.AncConstants;
import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.AncManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

public final class AncStatusStage extends CommandStage {

    /**
     * Byte placed in the payload: the caller's index, the configured ANC filter, or 13 for the
     * status query.
     */
    public final byte param;
    /**
     * Chooses both the payload layout in buildCommand and the parse path in parseResponse: 0 uses
     * the five-byte form, and any other value uses the four-byte form.
     */
    public final int type;

    /**
     * The stage name stays the simple class name here.
     */
    public AncStatusStage(AncManager context, int index) {
        super(context);
        this.type = 0;

        this.cmdId = 0xe06;
        this.respType = (byte) 0x5b;
        this.param = (byte) index;
    }

    public AncStatusStage(AncManager context, int stageType, int reserved) {
        super(context);
        this.type = stageType;
        // Every type other than 1, including 0, gets command 0xe06 with the ANC filter as
        // parameter; only type 1 switches to 0xe26 with parameter 13.
        if (stageType != 1) {
            this.cmdId = 0xe06;
            this.respType = (byte) 0x5b;
            this.param = (byte) AncConstants.ancFilter;
            this.name = "AncStageAncOn";
            return;
        }
        this.param = (byte) 13;
        this.cmdId = 0xe26;
        this.respType = (byte) 0x5b;
        this.name = "AncStageGetFullAdaptiveAncStatus";
    }

    @Override
    public final void buildCommand() {
        Map linkedHashMap = this.sentCmds;
        ConcurrentLinkedQueue concurrentLinkedQueue = this.cmdQueue;
        int i = this.type;
        byte b = this.param;
        CommandPacket commandPacket;
        switch (i) {
            case 0:
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                payload.write(0);
                payload.write(10);
                payload.write(b);
                payload.write(0);
                payload.write(1);
                commandPacket = new CommandPacket((byte) 90, this.cmdId, payload.toByteArray());
                concurrentLinkedQueue.offer(commandPacket);
                linkedHashMap.put(this.name, commandPacket);
                return;
            default:
                // For the status query this is 0, 13, 0, 0.
                byte[] payload2 = {0, b, 0, 0};
                commandPacket = new CommandPacket((byte) 90, this.cmdId, payload2);
                concurrentLinkedQueue.offer(commandPacket);
                linkedHashMap.put(this.name, commandPacket);
                return;
        }
    }


    @Override
    public final void parseResponse(int type, byte[] data, byte status, int pktType) {
        CommandPacket cmdPacket;
        switch (this.type) {
            case 0:
                cmdPacket = (CommandPacket) this.sentCmds.get(this.name);
                // Byte 7 must echo the 10 sent as the payload's second byte; otherwise the attempt
                // fails with status code -1.
                if (data[7] != 10) {
                    cmdPacket.status = PacketStatus.NotSend;
                    this.respSuccess = false;
                    this.statusCode = (byte) -1;
                    return;
                }
                AncLogHelper.logValue("resp status: ", status, logger, name);
                if (status == (byte) 0) {
                    cmdPacket.status = PacketStatus.Success;
                    this.respSuccess = true;
                    this.statusCode = (byte) 0;
                    this.manager.notifyCommandDone(status);
                    return;
                }
                cmdPacket.status = PacketStatus.NotSend;
                return;
            default:
                AncLogHelper.logHexBytes("", data, new StringBuilder("resp packet: "), logger, name);
                cmdPacket = (CommandPacket) this.sentCmds.get(this.name);
                // Rejects a reply for another command, one shorter than 13 bytes, one with a
                // nonzero byte 6, or one whose byte 7 is not the requested parameter, so data[6]
                // is always 0 when it reaches the manager below.
                if (type != this.cmdId || data.length < 13 || data[6] != (byte) 0 || data[7] != this.param) {
                    this.respSuccess = false;
                    this.statusCode = (byte) -1;
                    cmdPacket.status = PacketStatus.NotSend;
                    return;
                }
                AdaptiveAncStatus adaptiveAncStatus;
                byte status2 = data[8];
                // When byte 8 is 2, only bytes 9 and 12 are used; any other value also passes
                // bytes 11 and 10, in that order.
                if (status2 == (byte) 2) {
                    adaptiveAncStatus = new AdaptiveAncStatus(status2, data[9], data[12]);
                } else {
                    adaptiveAncStatus = new AdaptiveAncStatus(status2, data[9], data[11], data[10], data[12]);
                }
                cmdPacket.status = PacketStatus.Success;
                this.respSuccess = true;
                this.statusCode = (byte) 0;
                this.manager.notifyFullAdaptiveAncStatus(data[6], adaptiveAncStatus);
                return;
        }
    }
}
