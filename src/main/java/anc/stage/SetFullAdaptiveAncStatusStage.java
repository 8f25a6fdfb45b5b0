/*
 * Sets the full adaptive ANC status. Mode 12 uses command 3622 with a four-byte body that carries
 * only the mode. Every other mode uses command 3590 with a fifteen-byte body of target, state,
 * mode, mode-specific options and flags. A reply counts when byte 6 is 0 and the mode is echoed
 * back. The manager then receives a status rebuilt from the values this stage sent.
 */
package anc.stage;

import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.AncManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import anc.model.AdaptiveAncStatus;

public final class SetFullAdaptiveAncStatusStage extends CommandStage {
    public byte target;
    public byte mode;
    public byte state;
    public byte primaryOption;
    public byte secondaryOption;
    public byte tertiaryOption;
    public byte altOption;
    public byte flags;

    public SetFullAdaptiveAncStatusStage(AncManager manager, byte target, byte mode, byte state, byte primaryOption, byte secondaryOption, byte tertiaryOption, byte altOption, byte flags) {
        super(manager);
        this.target = 0x01;
        this.mode = 0;
        this.state = 0x01;
        this.primaryOption = 0;
        this.secondaryOption = 0;
        this.tertiaryOption = 0;
        this.altOption = 0;
        this.flags = 0;
        name = "AncStageSetFullAdaptiveAncStatus";
        // The mode argument picks both the command id here and, later, the body layout and the
        // reply check.
        if (mode == 12) {
            cmdId = 3622;
        } else {
            cmdId = 3590;
        }
        respType = 0x5B;
        this.target = target;
        this.mode = mode;
        this.state = state;
        this.primaryOption = primaryOption;
        this.secondaryOption = secondaryOption;
        this.tertiaryOption = tertiaryOption;
        this.altOption = altOption;
        this.flags = flags;
    }

    @Override
    public final void buildCommand() {
        byte[] payload;

        if (mode == 12) {
            payload = new byte[4];
            for (int i = 0; i < 4; i++) {
                payload[i] = 0;
            }
            // Example: mode 12 gives the body {0x00, 0x0C, 0x00, 0x00}.
            payload[1] = mode;
        } else {
            payload = new byte[15];
            for (int i = 0; i < 15; i++) {
                payload[i] = 0;
            }
            payload[1] = 10;
            payload[2] = target;
            payload[3] = 5;
            payload[4] = state;
            payload[5] = 0;
            payload[6] = mode;
            // Mode 10 fills bytes 7, 9 and 10 with primary, tertiary and secondary, in that order,
            // and leaves byte 8 zero. Mode 11 fills only byte 7, with altOption. Any other mode
            // leaves bytes 7 to 10 zero.
            if (mode == 10) {
                payload[7] = primaryOption;
                payload[9] = tertiaryOption;
                payload[10] = secondaryOption;
            } else if (mode == 11) {
                payload[7] = altOption;
            }
            payload[11] = flags;
        }

        CommandPacket packet = new CommandPacket((byte) 0x5A, cmdId, payload);
        cmdQueue.offer(packet);
        sentCmds.put(name, packet);
    }

    @Override
    public final void parseResponse(int responseCmdId, byte[] data, byte status, int i) {
        AncLogHelper.logHexBytes("", data, new StringBuilder("resp packet: "), logger, name);
        CommandPacket packet = (CommandPacket) sentCmds.get(name);
        boolean match;

        // The echoed mode sits at byte 7 in the short form and at byte 12 in the long form. Each
        // length check keeps its reads in range.
        if (mode == 12) {
            match = responseCmdId == cmdId &&
                    data.length >= 9 &&
                    data[6] == 0 &&
                    data[7] == mode;
        } else {
            match = responseCmdId == cmdId &&
                    data.length >= 13 &&
                    data[6] == 0 &&
                    data[12] == mode;
        }

        if (match) {
            // The status comes from this stage's own fields, not from reply bytes, and altOption
            // is not included.
            AdaptiveAncStatus status2 = new AdaptiveAncStatus(
                    mode, primaryOption, secondaryOption, tertiaryOption, flags);
            packet.status = PacketStatus.Success;
            respSuccess = true;
            statusCode = 0;
            // data[6] is always 0 at this point, because the match requires it.
            manager.notifyFullAdaptiveAncStatus(data[6], status2);
        } else {
            respSuccess = false;
            statusCode = -1;
            packet.status = PacketStatus.NotSend;
        }
    }
}
