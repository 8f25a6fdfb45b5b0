/*
 * Sends user-trigger ANC coefficients for the partner through a relay. The inner command 3604 is
 * wrapped by newResultPacket, while cmdId 3329 and response type 0x5D serve the outer exchange.
 * maxRetry is 0. With coefficients the body is 202 bytes; without them it is a ten-byte header
 * only. parseResponse stores byte 8 of an accepted reply in the shared
 * AncConstants.userTriggerCoefResult.
 */
package anc.stage;

import lorvevel.listeners.AncManager;
import device.DeviceRole2;
import packet.DataPacket;
import packet2.CommandPacket;
import packet2.PacketStatus;
import lorvevel.listeners.AncLogHelper;
import anc.model.AdaptiveCoefs;
import anc.model.AncConstants;
import bytes.ByteUtil;

public final class UpdateAncUserTriggerCoefRelayStage extends CommandStage {
    public final boolean withCoefs;
    public final byte mode;
    public AdaptiveCoefs coefs;
    public byte[] payload;

    public UpdateAncUserTriggerCoefRelayStage(AncManager manager, AdaptiveCoefs adaptiveCoefs) {
        super(manager);
        name = "AncStageUpdateAncUserTriggerCoefRelay";
        cmdId = 3329;
        respType = 0x5D;
        relayCmdId = 3604;
        relayRespType = 0x5B;
        mode = 0x02;
        maxRetry = 0;
        relayMode = true;
        DeviceRole2 role = DeviceRole2.AGENT;
        withCoefs = true;
        this.coefs = adaptiveCoefs;
    }

    public UpdateAncUserTriggerCoefRelayStage(AncManager manager) {
        super(manager);
        name = "AncStageUpdateAncUserTriggerCoefRelay";
        cmdId = 3329;
        respType = 0x5D;
        relayCmdId = 3604;
        relayRespType = 0x5B;
        mode = 0x02;
        maxRetry = 0;
        relayMode = true;
        DeviceRole2 role = DeviceRole2.AGENT;
        withCoefs = false;
    }

    @Override
    public final void buildCommand() {
        if (withCoefs) {
            // The sizes add up exactly: 10 header bytes, partnerParam as 4 bytes at offsets 10 to
            // 13, and 188 coefficient bytes at 14 to 201.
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
            System.arraycopy(ByteUtil.intToBytes(coefs.partnerParam), 0,
                    payload, 10, 4);
            // partnerCoefs must hold at least 188 bytes, or arraycopy throws
            // IndexOutOfBoundsException. This branch runs only for the constructor that takes
            // coefs.
            System.arraycopy(coefs.partnerCoefs, 0, payload, 14,
                    188);
        } else {
            // Compared with the long header, byte 2 is 0x13 instead of 0x11, and bytes 3 and 8 are
            // zero.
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

        // The inner command uses relayCmdId. The relay wrapper is what gets queued and stored
        // under name.
        CommandPacket packet = new CommandPacket((byte) 0x5A, relayCmdId, payload);
        DataPacket dataPacket = newResultPacket(packet);
        cmdQueue.offer(dataPacket);
        sentCmds.put(name, dataPacket);
    }

    @Override
    public final void parseResponse(int responseCmdId, byte[] data, byte status, int i2) {
        String tag = name;

        String statusMsg = AncLogHelper.concat("resp status: ", status);
        logger.d(tag, statusMsg);

        CommandPacket packet = (CommandPacket) sentCmds.get(name);
        // Any nonzero status sends the packet back to NotSend without touching statusCode.
        if (status != 0) {
            packet.status = PacketStatus.NotSend;
            return;
        }

        // Bytes 7 and 8 are read without a length check, so a reply with status 0 must hold at
        // least 9 bytes.
        byte respMode = data[7];
        AncLogHelper.logValue("mode = ", respMode, logger, tag);
        // On a mismatch both modes are logged and the method returns, leaving the packet status
        // and statusCode as they were.
        if (respMode != mode) {
            AncLogHelper.logValue("expected mode = ", mode, logger, tag);
            return;
        }

        // This static field is shared with the direct coefficient stage, so the most recent
        // accepted reply from either stage wins.
        AncConstants.userTriggerCoefResult = data[8];
        statusCode = 0;
        packet.status = PacketStatus.Success;
    }
}
