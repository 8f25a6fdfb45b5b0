/*
 * Sends the four-byte pairing request under command 11398 on module 91 and files the packet under
 * the stage name. isExpectedResp picks out the matching reply by module, command and echoed bytes.
 * onResponse then marks the stored packet and, on success, reports the requested state.
 */
package app.mmi.command;

import app.mmi3.MmiManager;
import bytes.ByteUtil;
import com.lorvevel.liblogger.LorvevelLogger;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import lorvevel.listeners.AncLogHelper;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Sets the pairing mode state on the device.
 *   Send:  [0x01, 0x03, 0x00, state]
 *   Resp:  status at offset 6; expected response carries 0x01, 0x03, 0x00 at offsets 7..9.
 */
public final class SetPairingModeStateCommand extends BaseStage {
    public final byte pairingState;

    public SetPairingModeStateCommand(MmiManager manager, boolean paired) {
        super(manager);
        stageName = "MmiStageSetPairingModeState";
        // True sends 1 and false sends 0 as the last payload byte.
        pairingState = (byte) (paired ? 1 : 0);
        commandId = 11398;
        moduleId = 91;
    }

    @Override
    public void buildRequest() {
        ConcurrentLinkedQueue<CommandPacket> requestQueue = this.requestQueue;
        byte pairingState = this.pairingState;
        Map<String, CommandPacket> pendingPackets = this.pendingPackets;

        byte[] payload = new byte[]{
                (byte) 0x01,
                (byte) 0x03,
                (byte) 0x00,
                pairingState
        };
        CommandPacket inner = new CommandPacket((byte) 90, commandId, payload);
        requestQueue.offer(inner);
        pendingPackets.put(stageName, inner);
    }

    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int peerRole) {
        LorvevelLogger logger = this.logger;
        String stageName = this.stageName;
        // onResponse checks neither commandId nor the status argument; the outcome comes only from
        // payload byte 6.
        logger.d(stageName, "resp packet: " + ByteUtil.toHexString("", payload));
        CommandPacket packet = pendingPackets.get(stageName);
        // A nonzero byte is logged, marks the packet Error and sets result to -1. Listeners are
        // notified only on success.
        if (payload[6] != 0) {
            AncLogHelper.logAppended(payload[6], new StringBuilder("status= "), logger, stageName);
            packet.status = PacketStatus.Error;
            result = -1;
        } else {
            packet.status = PacketStatus.Success;
            listenerManager.notifyPairingModeState(pairingState);
        }
    }

    @Override
    public boolean isExpectedResp(int featureId, int status, byte[] payload) {
        int moduleId = this.moduleId;
        int i = moduleId;
        // The argument named status is compared with moduleId, and featureId is compared with
        // commandId.
        if (status != i) {
            return false;
        }
        int commandId = this.commandId;

        if (featureId != commandId) {
            return false;
        }
        // The length check comes first, so reading bytes 7 to 9 cannot run past the end. For
        // example, a ten-byte reply for module 91 and command 11398 ending 1, 3, 0 is accepted,
        // while a nine-byte reply is rejected here.
        if (payload.length < 10) {
            return false;
        }
        if (payload[7] != 1) {
            return false;
        }
        if (payload[8] == 3 && payload[9] == 0) {
            return true;
        }
        return false;
    }
}
