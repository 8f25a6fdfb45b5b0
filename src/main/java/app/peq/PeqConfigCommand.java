/*
 * Builds a two-byte request (command 0x0A03) that names one NV key, and marks the stage completed
 * on a zero response status or failed otherwise. key() reads the key from the shared PeqData when
 * createPacket runs, so that key must be set before the stage is sent.
 */
package app.peq;

import app.peq.manager.PeqManager;
import bytes.ByteUtil;
import packet2.CommandPacket;

/**
 * Reclaims the NV key that the next stage writes, so the device makes room for the new content.
 */
public class PeqConfigCommand extends PeqCommand {

    /**
     * Which NV key the stage reclaims.
     */
    public enum PeqConfig {
        SaveUiData,
        SaveUiExtData,
        SaveCoef,
        SavePeqPath,
        SaveAudioPath,
    }

    public final PeqConfig config;

    public PeqConfigCommand(PeqManager peqManager, PeqConfig config) {
        super(peqManager);
        this.config = config;
        // Gives each reclaim stage its own name, e.g. "PeqStageReclaimSaveCoef", which
        // getSimpleName and the send log use.
        this.tag = "PeqStageReclaim" + config.name();
        this.commandId = 0x0A03;
    }

    public final byte[] key() {
        // peqSubsetKey has no default in PeqData, so it must be set before a SavePeqPath stage
        // sends.
        switch (config) {
            case SaveUiData:
                return peqData.uiHeader;
            case SaveUiExtData:
                return peqData.uiExtHeader;
            case SaveCoef:
                return peqData.coefKey;
            case SavePeqPath:
                return peqData.peqSubsetKey;
            case SaveAudioPath:
            default:
                // The default branch also catches any later constant, which would reclaim this
                // same coefAddrBase key.
                return ByteUtil.shortToBytes((short) PeqManager.coefAddrBase);
        }
    }

    @Override
    public CommandPacket createPacket() {
        byte[] key = key();
        // Only the first two bytes of the key are sent, so it must hold at least two.
        return new CommandPacket((byte) 0x5A, commandId, new byte[]{key[0], key[1]});
    }

    @Override
    public void parsePayload(int groupOpcode, byte[] payload, byte status, int len) {
        if (status == 0) {
            completed = true;
        } else {
            failed = true;
        }
    }
}
