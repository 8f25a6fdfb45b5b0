/*
 * Loads UI data from the device. createPacket sends the stored request bytes as a read packet, and
 * parsePayload turns the reply into a PeqUiData for the listener manager, retrying on short
 * replies.
 */
package app.peq;

import app.peq.data.PeqUiData;
import app.peq.manager.PeqManager;
import bytes.ByteUtil;
import packet2.CommandPacket;

public class StageLoadUiDataCommand extends PeqCommand {
    public final byte[] data;
    public int retryCount = 0;
    public StageLoadUiDataCommand(PeqManager peqManager, byte[] d) {
        super(peqManager);
        tag = "PeqStageLoadUiData";
        data = d;
        commandId = 2560;
    }
    @Override
    public final CommandPacket createPacket() {
        return createReadPacket(data);
    }
    @Override
    public final void parsePayload(int cmdId, byte[] data, byte status, int testBoxAddr) {
        logger.d(tag, "rx packet: " + ByteUtil.toHexString("", data));
        try {
            // UI data follows an 8-byte header
            if(data.length < 21) {
                logger.d(tag, "packet.length < 21");
                retryCount++;
                logger.d(tag, "mRetryCount = " + retryCount);
                // Each short reply raises the counter. The fourth one takes it to 4, so the
                // command reports null and completes.
                if(retryCount > 3) {
                    logger.d(tag, "mRetryCount > 3, skip");
                    listenerMgr.onUiData(null);
                    completed = true;
                }
                return;
            }
            // Strips the header, so a 21-byte reply gives a 13-byte payload.
            byte[] payload = new byte[data.length - 8];
            System.arraycopy(data, 8, payload, 0, payload.length);
            PeqUiData uiData = new PeqUiData(payload);
            logger.d(tag, uiData.describe());
            listenerMgr.onUiData(uiData);
            completed = true;
        } catch (Exception e) {
            // Parse errors are only logged, and completed stays false.
            logger.e(e);
        }
    }
}
