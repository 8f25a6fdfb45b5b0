/*
 * Sends user-trigger ANC coefficients for the agent directly with command 3604 and maxRetry 0.
 * With coefficients the body is 202 bytes: a ten-byte header, agentParam as four bytes at offset
 * 10, and 188 agentCoefs bytes from offset 14. Without coefficients it is the ten-byte header
 * alone. The packet is queued and stored under name. A reply with status 0 and byte 7 equal to
 * mode 0x02 puts byte 8 into AncConstants.userTriggerCoefResult and marks the packet successful.
 */
package anc.stage;

import lorvevel.listeners.AncManager;
import bytes.ByteUtil;
import device.DeviceRole2;
import packet2.CommandPacket;
import packet2.PacketStatus;
import lorvevel.listeners.AncLogHelper;
import anc.model.AdaptiveCoefs;
import anc.model.AncConstants;

public final class UpdateAncUserTriggerCoefStage extends CommandStage {
    public final boolean withCoefs;
    public final byte mode;
    public AdaptiveCoefs coefs;
    public byte[] payload;

    public UpdateAncUserTriggerCoefStage(AncManager manager, AdaptiveCoefs adaptiveCoefs) {
        super(manager);
        name = "AncStageUpdateAncUserTriggerCoef";
        cmdId = 3604;
        respType = 0x5B;
        mode = 0x02;
        maxRetry = 0;
        DeviceRole2 role = DeviceRole2.AGENT;
        withCoefs = true;
        this.coefs = adaptiveCoefs;
    }

    public UpdateAncUserTriggerCoefStage(AncManager manager) {
        super(manager);
        name = "AncStageUpdateAncUserTriggerCoef";
        cmdId = 3604;
        respType = 0x5B;
        mode = 0x02;
        maxRetry = 0;
        DeviceRole2 role = DeviceRole2.AGENT;
        withCoefs = false;
    }

    @Override
    public final void buildCommand() {
        // withCoefs is fixed by the chosen constructor; only the constructor that takes coefs sets
        // it true.
        if (withCoefs) {
            payload = new byte[202];
            payload[0] = 0x00;
            payload[1] = mode;
            payload[2] = 0x11;
            payload[3] = 0x02;
            payload[4] = 0x00;
            payload[5] = 0x00;
            payload[6] = 0x00;
            payload[7] = 0x12;
            payload[8] = (byte) 0xC0;
            payload[9] = 0x00;
            System.arraycopy(ByteUtil.intToBytes(coefs.agentParam), 0,
                    payload, 10, 4);
            // agentCoefs must have at least 188 bytes, or arraycopy throws
            // IndexOutOfBoundsException. 10 + 4 + 188 fills all 202 bytes.
            System.arraycopy(coefs.agentCoefs, 0, payload, 14,
                    188);
        } else {
            // The short form differs from the long header at byte 2 (0x13 instead of 0x11) and has
            // zeros at bytes 3 and 8.
            payload = new byte[10];
            payload[0] = 0x00;
            payload[1] = mode;
            payload[2] = 0x13;
            payload[3] = 0x00;
            payload[4] = 0x00;
            payload[5] = 0x00;
            payload[6] = 0x00;
            payload[7] = 0x12;
            payload[8] = 0x00;
            payload[9] = 0x00;
        }

        CommandPacket packet = new CommandPacket((byte) 0x5A, cmdId, payload);
        cmdQueue.offer(packet);
        sentCmds.put(name, packet);
    }

    @Override
    public final void parseResponse(int responseCmdId, byte[] data, byte status, int i2) {
        String tag = name;

        String statusMsg = AncLogHelper.concat("resp status: ", status);
        logger.d(tag, statusMsg);

        CommandPacket packet = (CommandPacket) sentCmds.get(name);
        // A nonzero status marks the packet NotSend and leaves statusCode unchanged.
        if (status != 0) {
            packet.status = PacketStatus.NotSend;
            return;
        }

        // Bytes 7 and 8 are read without a length check, so a successful reply needs at least 9
        // bytes.
        byte respMode = data[7];
        AncLogHelper.logValue("mode = ", respMode, logger, tag);
        // On a mode mismatch neither the packet status nor statusCode changes.
        if (respMode != mode) {
            AncLogHelper.logValue("expected mode = ", mode, logger, tag);
            return;
        }

        // The result lands in a static field that the relay stage also writes, so the most recent
        // accepted reply overwrites it.
        AncConstants.userTriggerCoefResult = data[8];
        statusCode = 0;
        packet.status = PacketStatus.Success;
    }
}
