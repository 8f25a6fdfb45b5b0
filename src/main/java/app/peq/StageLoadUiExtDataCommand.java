/*
 * Loads extended UI data. createPacket sends the stored request bytes as a read packet.
 * parsePayload accepts only a 26-byte reply, decodes five fields after the header into a
 * PeqUiExtData, stores it in peqData and, when notifications are on, passes it to the listener
 * manager.
 */
package app.peq;

import app.peq.data.PeqUiExtData;
import app.peq.manager.PeqManager;
import bytes.ByteUtil;
import packet2.CommandPacket;

import java.util.Arrays;

public class StageLoadUiExtDataCommand extends PeqCommand {
    public final byte[] data;
    /**
     * When false, both success and give-up skip the listener call, but a successful result is
     * still stored in peqData.
     */
    public boolean notifyEnabled = true;
    public int retryCount = 0;
    public StageLoadUiExtDataCommand(PeqManager peqManager, byte[] d) {
        super(peqManager);
        tag = "PeqStageLoadUiExtData";
        data = d;
        commandId = 2560;
    }
    @Override
    public final CommandPacket createPacket() {
        return createReadPacket(data);
    }
    @Override
    public final void parsePayload(int cmdId, byte[] data, byte status, int testBoxAddr) {
        try {
            logger.d(tag, "rx packet: " + ByteUtil.toHexString("", data));
            // An oversized reply returns without counting a retry or completing, so the command
            // stays open.
            if(data.length > 26) {
                logger.d(tag, "packet length > 26");
                return;
            }
            if(data.length < 26) {
                logger.d(tag, "packet length < 26");
                retryCount++;
                logger.d(tag, "mRetryCount = " + retryCount);
                // The fourth short reply gives up, and peqData is left unchanged.
                if(retryCount > 3) {
                    logger.d(tag, "mRetryCount > 3, skip");
                    if(notifyEnabled) listenerMgr.onUiExtData(null);
                    completed = true;
                }
                return;
            }
            // Ext UI data follows an 8-byte header
            PeqUiExtData extData = new PeqUiExtData();
            // Bytes 8 to 26 hold 4+4+4+2+4 = 18 bytes of fields after the 8-byte header.
            byte[] kneeHighEndFreq = Arrays.copyOfRange(data, 8, 12);
            byte[] kneeLowEndFreq = Arrays.copyOfRange(data, 12, 16);
            byte[] refFreq = Arrays.copyOfRange(data, 16, 20);
            byte[] dreHPF = Arrays.copyOfRange(data, 20, 22);
            byte[] dreThreshold = Arrays.copyOfRange(data, 22, 26);
            extData.categoryId = (int) ByteUtil.readUInt32(kneeHighEndFreq);
            extData.index = (int) ByteUtil.readUInt32(kneeLowEndFreq);
            extData.sampleRate = (int) ByteUtil.readUInt32(refFreq);
            // The 2-byte field is passed to bytesToU16 with its second byte as the first argument.
            extData.bandCount = (short) ByteUtil.bytesToU16(dreHPF[1], dreHPF[0]);
            extData.gain = (int) (ByteUtil.readUInt32(dreThreshold) / 100.0 * 100.0);
            if(notifyEnabled) listenerMgr.onUiExtData(extData);
            peqData.peqUiExtData = extData;
            completed = true;
        }
        catch (Exception e) {
            logger.e(e);
        }
    }
    /**
     * The int only selects this overload, which builds a command that never calls the listener.
     */
    public StageLoadUiExtDataCommand(PeqManager peqManager, byte[] data, @SuppressWarnings("unused") int unused) {
        this(peqManager, data);
        this.notifyEnabled = false;
    }

}
