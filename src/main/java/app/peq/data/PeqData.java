package app.peq.data;

import app.fota.data.FirmwareVersion;
import app.peq.PeqStage;
import app.peq.manager.PeqManager;
import bytes.ByteUtil;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The state of the PEQ command in progress, shared by PeqManager and its stages: the stage queue,
 * the NV keys and payloads to write, and what was read from the device.
 */
public final class PeqData {

    public static final Object instanceLock = new Object();
    public static PeqData instance;

    public static PeqData getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new PeqData();
            }
            return instance;
        }
    }

    public final LorvevelLogger logger = LorvevelLogger.getInstance();
    public final ConcurrentLinkedQueue<PeqStage> stageQueue = new ConcurrentLinkedQueue<>();
    public PeqStage currentStage;
    /**
     * The relay destination of the partner earbud (type and id), or null without a partner.
     */
    public FirmwareVersion partnerDst;
    public byte moduleState;

    /**
     * NV key and payload of the coefficients, of the group's UI data and of its extra data.
     */
    public byte[] coefKey = new byte[2];
    public byte[] coefData;
    public byte[] uiHeader = new byte[2];
    public byte[] uiPayload;
    public byte[] uiExtHeader = new byte[2];
    public byte[] uiExtPayload;

    /**
     * NV key and content of the PEQ subset (the EQ record list), and the audio path it was found
     * in.
     */
    public byte[] peqSubsetKey;
    public byte[] peqSubset;
    public byte[] audioPathData;
    public List<UiEqRecord> recordList = new ArrayList<>();
    public PeqUiExtData peqUiExtData;
    public int groupIdx;

    /**
     * The "load backup PEQ" flow: the backed-up record list content it restores a slot from, and
     * the 2-byte buffer it clears before queueing the restore.
     */
    public byte[] backupContent;
    public byte[] contentBuffer = new byte[2];

    public void setPartnerDst(FirmwareVersion partnerDst) {
        this.partnerDst = partnerDst;
    }

    public void setPeqSubset(byte[] peqSubset) {
        this.peqSubset = peqSubset;
    }

    public byte[] getEqRecordBytes() {
        return peqSubset;
    }

    /**
     * The extra data of group idx sits at extAddrBase + idx.
     */
    public void setGroupIdx(int idx) {
        this.groupIdx = idx;
        this.uiExtHeader = ByteUtil.shortToBytes((short) (PeqManager.extAddrBase + idx));
    }

    /**
     * The record at position i of the EQ record list, or null past its end.
     */
    public UiEqRecord categoryAt(int i) {
        return recordList != null && i >= 0 && i < recordList.size() ? recordList.get(i) : null;
    }

    /**
     * The 1-based position of category catId in the EQ record list, or -1.
     */
    public int indexOfCategory(int catId) {
        if (recordList != null) {
            for (int i = 0; i < recordList.size(); i++) {
                if (recordList.get(i).catId == catId) {
                    return i + 1;
                }
            }
        }
        return -1;
    }

    /**
     * Drops the queued stages of an earlier command.
     */
    public void reset() {
        stageQueue.clear();
    }
}
