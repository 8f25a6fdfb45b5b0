/*
 * Turns the SDK's PEQ calls into queued device requests and runs each one through a PeqManager
 * stage queue. The public methods only build a DeviceRequest and hand it to flowExecutor, which
 * later calls executeRequest for the running flow. executeRequest either rejects the input at once
 * through updateResult or fills the manager's stage queue under its lock and starts polling.
 * PeqManager reports back through PEQ_CALLBACK, whose onActionCompleted switches on the finished
 * command and either queues the next batch or ends the flow with updateResult. Fields carry state
 * between these steps: settingList caches per-category settings, currentSettings holds the entry
 * being loaded or sent, and nvOffset, targetIndex, fromCategoryId, toCategoryId and backupIndex
 * hold request values for later callbacks. Category ids 1..100 can only be selected, while
 * 101..104 are custom slots 0..3 whose UI data, extended data and coefficients are written to the
 * device.
 */
package app.device.control;

import app.peq.PeqCategoryCommand;
import app.peq.PeqConfigCommand;
import app.peq.PeqConfigRelayCommand;
import app.peq.PeqIndexOneCommand;
import app.peq.PeqStage;
import app.peq.PeqStageModuleQuery;
import app.peq.PeqStageTask;
import app.peq.StageLoadUiExtDataCommand;
import app.peq.StageLoadUiExtDataRelayCommand;
import app.peq.StageSaveCommand;
import app.peq.StageSelectCommand;
import app.peq.manager.PeqListener;
import app.peq.manager.PeqManager;
import app.host.AbstractHost;
import app.peq.manager.PeqListenerMgr;
import app.peq.data.PeqBand;
import app.peq.data.UiEqRecord;
import app.peq.data.PeqData;
import app.peq.data.PeqUiData;
import app.peq.data.PeqUiExtData;
import app.peq.types.SampleRate;
import bytes.ByteUtil;
import connection.ConnectionType;
import connection.ServiceUuids;
import connection.BleConnection;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.control.PEQControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEQPayload;
import com.lorvevel.sdk.api.message.LorvevelEQSettings;
import com.lorvevel.sdk.api.message.LorvevelEQStatusMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each instance serves one device and owns one PeqManager; the flow executor calls executeRequest
 * for one request at a time, and PeqManager calls back into PEQ_CALLBACK.
 */
public final class PeqControlImpl extends SdkBaseControl implements PEQControl {
    public final String tag = "LorvevelPEQControl";
    public final LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Supplies the running request (runningFlow), the flow lock that updateResult takes, and the
     * device type and partner flag checked before any write.
     */
    public final LorvevelSdkManager flowExecutor;
    public final LorvevelDevice device;
    /**
     * Built in the constructor for this device's host; every stage queue, lock, record list and
     * byte buffer used below belongs to it.
     */
    public final PeqManager peqMgr;

    /**
     * 1-based position of the running entry in peqData.recordList, copied from moduleState after
     * each record parse, and -1 until the first parse; convertToSettings and createSettings mark
     * an entry active by comparing against it.
     */
    public volatile int activeCategoryId = -1;
    /**
     * Record count after the last parse, -1 before any; getAllEqPayload sends the get-all reply
     * once settingList is at least this long.
     */
    public volatile int totalSettingCount = -1;
    /**
     * Comes from the SaveOrNot extra of a set request; it decides whether a new custom entry joins
     * settingList and whether slot data is queued for writing to the device.
     */
    public boolean saveToDevice = false;
    /**
     * The entry being filled or sent: the UI-data callbacks write into it, and the UpdateAndSave,
     * SetPEQGroupIdx and running-setting replies return it.
     */
    public LorvevelEQSettings currentSettings;
    /**
     * Cache of settings in record order, cleared and rebuilt by each get-all request. Preset
     * selections and selections of stored custom ids read it by 1-based record position, so it has
     * to match recordList order.
     */
    public final LinkedList<LorvevelEQSettings> settingList = new LinkedList<>();
    /**
     * fromCategoryId and toCategoryId are set by a replace request and read again when the
     * UpdateUiExtData step completes, to move the cached entry.
     */
    public int fromCategoryId;
    public int toCategoryId;
    /**
     * 1-based position taken from a reset request; onLoadBackupPeqSubContent restores that entry
     * from the backup and then selects it.
     */
    public int backupIndex;
    /**
     * Custom slot that the replace chain reads and rewrites, taken from the source record's
     * groupIdx; the ReplacePEQSetting and ReadUiExtData steps only go on when it is 0..3.
     */
    public int nvOffset = -1;
    /**
     * 1-based position of the replace target, written into the slot's extended data as its index
     * in the ReadUiExtData step.
     */
    public int targetIndex = -1;

    /**
     * Every method reads flowExecutor.runningFlow, because all results go to that request;
     * callbacks that arrive with no running flow log and return.
     */
    private final PeqListener PEQ_CALLBACK = new PeqListener() {

        // Turns loaded band data into currentSettings; onLoadPeqUiExtData is expected afterwards
        // to fill in the category, rate and gains for the same slot.
        @Override
        public final void onLoadPeqUiData(PeqUiData peqUiData) {
            logger.d(tag, "function = OnLoadPeqUiData");
            DeviceRequest request = flowExecutor.runningFlow;
            if (request == null) {
                logger.d(tag, "state = mRunningFlow is null");
                return;
            }
            if (peqUiData == null) {
                // A null load ends the running flow with a failure and no message.
                updateResult(LorvevelStatusCode.STATUS_FAIL, null);
            } else {
                // In a get-all walk the loaded entry belongs at the end of the cache: manualIdx is
                // the 1-based position just past it, so two cached entries give 3,
                // convertToSettings reads record index 2, and the result is appended. For any
                // other request the load is taken as the running entry and marked active.
                if (request.command == LorvevelSdkManager.FlowCommand.GET_ALL_EQ_SETTINGS) {
                    int manualIdx = settingList.size() + 1;
                    currentSettings = convertToSettings(PeqControlImpl.this, manualIdx, peqUiData);
                    settingList.add(currentSettings);
                } else {
                    currentSettings = convertToSettings(PeqControlImpl.this, activeCategoryId, peqUiData);
                    currentSettings.setStatus(1);
                }
            }
        }

        // Completes currentSettings from the slot's extended data, so currentSettings must already
        // hold the entry made by onLoadPeqUiData.
        @Override
        public final void onLoadPeqUiExtData(PeqUiExtData peqUiExtData) {
            logger.d(tag, "function = OnLoadPeqUiExtData");
            DeviceRequest request = flowExecutor.runningFlow;
            if (request == null) {
                logger.d(tag, "state = mRunningFlow is null");
                return;
            }
            if (peqUiExtData == null) {
                updateResult(LorvevelStatusCode.STATUS_FAIL, null);
            } else {
                // These values replace what convertToSettings set: category id, index, sample
                // rate, band count and both gains all come from the device here.
                currentSettings.setCategoryId(peqUiExtData.categoryId);
                currentSettings.getEqPayload().setIndex(peqUiExtData.index);
                currentSettings.getEqPayload().setSampleRate(peqUiExtData.sampleRate);
                // The stored rate is either a bitmask (below R8's value) or one rate;
                // getSupportedSampleRates expands either form into the list kept as allSampleRates
                // before the single rate is replaced below.
                int[] sampleRates = getSupportedSampleRates(currentSettings.getEqPayload().getSampleRate());
                currentSettings.getEqPayload().setAllSampleRates(sampleRates);
                // A mask is not a usable single rate, so the payload's rate becomes R441's value
                // or, when exactly three rates were decoded, the first that is neither R441's nor
                // R48's value. Example: decoded R441, R48 and R96 values give R96's value; two
                // decoded rates keep R441's value.
                if (peqUiExtData.sampleRate < SampleRate.R8.getSampleRateValue()) {
                    int firstCustomValue = SampleRate.R441.getSampleRateValue();
                    if (sampleRates.length == 3) {
                        for (int value : sampleRates) {
                            if (value != SampleRate.R441.getSampleRateValue() && value != SampleRate.R48.getSampleRateValue()) {
                                firstCustomValue = value;
                                break;
                            }
                        }
                    }
                    currentSettings.getEqPayload().setSampleRate(firstCustomValue);
                }
                currentSettings.getEqPayload().setBandCount(peqUiExtData.bandCount);
                // The device keeps gain in hundredths: a stored 250 becomes 2.5 for both channels,
                // and a set request multiplies the left gain by 100 on the way back.
                currentSettings.getEqPayload().setLeftGain((float) (peqUiExtData.gain / 100.0));
                currentSettings.getEqPayload().setRightGain((float) (peqUiExtData.gain / 100.0));
                currentSettings.getEqPayload().setCalibration(0.0F);
                logger.d(tag, "state = CategoryId: " + currentSettings.getCategoryId());
                logger.d(tag, "state = BandCount: " + currentSettings.getEqPayload().getBandCount());
                logger.d(tag, "state = LeftGain: " + currentSettings.getEqPayload().getLeftGain());
            }
        }

        // Restores one entry from the device backup: the backup and the current record bytes are
        // each cut into per-category blocks, the block and record at position backupIndex are
        // copied over from the backup, and the merged bytes plus a stage batch are queued to write
        // and select it.
        @Override
        public final void onLoadBackupPeqSubContent() {
            logger.d(tag, "function = OnLoadBackupPeqSubContent");
            DeviceRequest request = flowExecutor.runningFlow;
            if (request == null) {
                logger.d(tag, "state = mRunningFlow is null");
                return;
            }
            int index = backupIndex;
            PeqManager.Role deviceRole = resolveDeviceRole();
            ReentrantLock lock = peqMgr.peqLock;
            PeqData peqData = peqMgr.peqData;
            try {
                // Tries the lock at once, then waits up to 5000 ms; if both fail nothing is queued
                // and no result is sent. The finally block unlocks only when this thread holds the
                // lock.
                if (lock.tryLock() || lock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                    // currentCommand names the batch queued below; onActionCompleted's
                    // ResetPEQSetting case is the one that ends a reset with success.
                    peqMgr.currentCommand = PeqManager.PeqCommand.ResetPEQSetting;
                    if (peqData.stageQueue != null) {
                        peqData.reset();
                    }
                    String backupHex = ByteUtil.toHexString("", peqData.backupContent);
                    peqData.logger.d("getBackup: ", backupHex);
                    byte[] backup = peqData.backupContent;
                    // With an absent or empty backup the restore is skipped and no stage batch is
                    // started.
                    if (backup != null && backup.length != 0) {
                        List<UiEqRecord> backupCategories = new LinkedList<>();
                        LinkedList<byte[]> backupGroups = new LinkedList<>();
                        LinkedList<byte[]> currentGroups = new LinkedList<>();
                        // Split the backup content into per-category blocks
                        int groupCount = ByteUtil.bytesToU16(backup[1], backup[0]);
                        int offset = 2;
                        int start = 2;
                        for (int idx = 0; idx < groupCount; idx++) {
                            UiEqRecord category = new UiEqRecord();
                            // Each block starts with a 16-bit band count, has a 16-bit key four
                            // bytes in, and spans bandCount * 4 + 2 bytes. Example: offset 2 with
                            // 10 bands moves offset to 44, and the copied block is 42 bytes long.
                            int bandCount = ByteUtil.bytesToU16(backup[offset + 1], backup[offset]);
                            int keyOffset = offset + 4;
                            byte[] keyBytes = new byte[2];
                            keyBytes[0] = backup[keyOffset + 1];
                            keyBytes[1] = backup[keyOffset];
                            int nvKey = ByteUtil.bytesToU16(keyBytes[0], keyBytes[1]);
                            int base = PeqManager.extAddrBase + 28;
                            // Keys from extAddrBase + 28 through + 31 become custom slots 0..3
                            // with category ids 101..104; any other key is a preset whose id is
                            // its 1-based position among the blocks read so far.
                            if (nvKey == base || nvKey == base + 1 || nvKey == base + 2 || nvKey == base + 3) {
                                category.groupIdx = ByteUtil.bytesToU16(keyBytes[0], keyBytes[1]) - PeqManager.extAddrBase - 28;
                                category.catId = category.groupIdx + 101;
                            } else {
                                category.groupIdx = 0;
                                category.catId = backupCategories.size() + 1;
                            }
                            offset += bandCount * 4 + 2;
                            int length = offset - start;
                            byte[] group = new byte[length];
                            System.arraycopy(backup, start, group, 0, length);
                            backupGroups.add(group);
                            backupCategories.add(category);
                            start = offset;
                        }
                        // Split the current content into per-category blocks
                        byte[] content = peqData.getEqRecordBytes();
                        int currentCount = ByteUtil.bytesToU16(content[1], content[0]);
                        int pos = 2;
                        int begin = 2;
                        for (int idx = 0; idx < currentCount; idx++) {
                            pos += ByteUtil.bytesToU16(content[pos + 1], content[pos]) * 4 + 2;
                            int length = pos - begin;
                            byte[] group = new byte[length];
                            System.arraycopy(content, begin, group, 0, length);
                            currentGroups.add(group);
                            begin = pos;
                        }
                        // backupIndex is 1-based, so a value of 3 replaces the third record and
                        // the third block; a position past either list throws and lands in the
                        // catch below.
                        int target = index - 1;
                        List<UiEqRecord> categories = peqData.recordList;
                        categories.set(target, backupCategories.get(target));
                        peqData.recordList = categories;
                        currentGroups.set(target, backupGroups.get(target));
                        // The rebuilt content has a 2-byte head whose first byte is the block
                        // count, with the second left at 0 from array creation, followed by the
                        // blocks back to back.
                        int total = 2;
                        for (byte[] group : currentGroups) {
                            total += group.length;
                        }
                        byte[] merged = new byte[total];
                        merged[0] = (byte) currentGroups.size();
                        int writePos = 2;
                        for (byte[] group : currentGroups) {
                            System.arraycopy(group, 0, merged, writePos, group.length);
                            writePos += group.length;
                        }
                        peqData.setPeqSubset(merged);
                        byte[] buffer = peqData.contentBuffer;
                        // Clears the first two bytes of the manager's content buffer before the
                        // batch runs.
                        buffer[0] = 0;
                        buffer[1] = 0;
                        ConcurrentLinkedQueue<PeqStage> tasks = peqData.stageQueue;
                        // resolveDeviceRole only returns DUAL or AGENT, so earbuds (DUAL) queue
                        // both role blocks and other devices only the first; every batch then runs
                        // stages 2 and 3 and selects the restored position.
                        if (deviceRole != PeqManager.Role.CLIENT) {
                            tasks.offer(new PeqConfigCommand(peqMgr, PeqConfigCommand.PeqConfig.SavePeqPath));
                            tasks.offer(new PeqCategoryCommand(peqMgr, 1));
                        }
                        if (deviceRole != PeqManager.Role.AGENT) {
                            tasks.offer(new PeqStageTask(peqMgr, 0));
                            tasks.offer(new PeqConfigRelayCommand(peqMgr, PeqConfigCommand.PeqConfig.SavePeqPath));
                            tasks.offer(new PeqIndexOneCommand(peqMgr));
                        }
                        tasks.offer(new PeqStageTask(peqMgr, 2));
                        tasks.offer(new PeqStageTask(peqMgr, 3));
                        tasks.offer(new StageSelectCommand(peqMgr, (byte) index));
                        peqMgr.startPollStageQueue6();
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a bad position or a short byte array, is logged and the
                // manager's listeners are told the current command failed.
                peqMgr.logger.e(e);
                peqMgr.listenerMgr.notifyFailure(peqMgr.currentCommand);
            } finally {
                if (lock.isHeldByCurrentThread()) {
                    lock.unlock();
                }
            }
        }

        // Dispatches on the command that just finished: some cases end the running flow with a
        // reply, others queue the next batch of a multi-step request.
        @Override
        public final void onActionCompleted(PeqManager.PeqCommand action) {
            LorvevelBaseMsg eqSettingNotify;
            logger.d(tag, "function = OnActionCompleted");
            if (action == null) {
                logger.d(tag, "state = action is null");
                return;
            }
            logger.d(tag, "state = OnActionCompleted: " + action);
            // Every case below reads or replies to the running flow, so completions with no
            // running flow are dropped after logging.
            DeviceRequest request = flowExecutor.runningFlow;
            if (request == null) {
                logger.d(tag, "state = mLorvevelSDK.mRunningFlow is null");
                return;
            }
            switch (action) {
                case ResetPEQSetting: {
                    new LorvevelBaseMsg().setMessageId(LorvevelMessageID.REPLACE_EQ_STATUS);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, null);
                    break;
                }
                case UpdateAndSave:
                case SetPEQGroupIdx: {
                    // After a set (UpdateAndSave) or a preset selection (SetPEQGroupIdx) the
                    // records are parsed again so the count and active position follow the device;
                    // the reply carries only currentSettings as PEQ_INFO.
                    peqMgr.parseEqRecordList();
                    totalSettingCount = peqMgr.peqData.recordList.size();
                    activeCategoryId = peqMgr.peqData.moduleState;
                    LinkedList<LorvevelEQSettings> settingList = new LinkedList<>();
                    settingList.add(currentSettings);
                    eqSettingNotify = new LorvevelEQStatusMsg(settingList);
                    eqSettingNotify.setMessageId(LorvevelMessageID.PEQ_INFO);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, eqSettingNotify);
                    break;
                }
                case ReplacePEQSetting: {
                    // First step after the device-side replace: the moved slot's extended data is
                    // reloaded, and currentCommand becomes ReadUiExtData, the case below that
                    // continues the chain.
                    int offset = nvOffset;
                    PeqManager.Role deviceRole = resolveDeviceRole();
                    PeqData peqData = peqMgr.peqData;
                    ReentrantLock lock = peqMgr.peqLock;
                    LorvevelLogger peqLogger = peqMgr.logger;
                    if (offset >= 0 && offset <= 3) {
                        try {
                            if (lock.tryLock() || lock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                                peqMgr.currentCommand = PeqManager.PeqCommand.ReadUiExtData;
                                peqData.reset();
                                peqData.setGroupIdx(offset);
                                // AGENT and DUAL roles use the direct load; the relay variant is
                                // for CLIENT, which resolveDeviceRole does not return.
                                if (deviceRole != PeqManager.Role.CLIENT) {
                                    peqData.stageQueue.offer(new StageLoadUiExtDataCommand(peqMgr, peqData.uiExtHeader, 0));
                                } else {
                                    peqData.stageQueue.offer(new StageLoadUiExtDataRelayCommand(peqMgr, peqData.uiExtHeader, 0));
                                }
                                peqMgr.startPollStageQueue6();
                            }
                        } catch (Exception e) {
                            peqLogger.e(e);
                        } finally {
                            if (lock.isHeldByCurrentThread()) {
                                lock.unlock();
                            }
                        }
                        break;
                    }
                    // An offset outside 0..3 is only logged; this step then sends no result.
                    peqLogger.d("LorvevelPeqMgr", "peqNvOffset should be 0~3");
                    break;
                }
                case GetEqSetting: {
                    // For both get requests the parsed records set totalSettingCount and
                    // activeCategoryId before the reply is built.
                    peqMgr.parseEqRecordList();
                    totalSettingCount = peqMgr.peqData.recordList.size();
                    activeCategoryId = peqMgr.peqData.moduleState;
                    switch (flowExecutor.runningFlow.command) {
                        case GET_ALL_EQ_SETTINGS:
                            getAllEqPayload(PeqControlImpl.this);
                            break;
                        case GET_RUNNING_EQ_SETTINGS: {
                            // activeCategoryId is 1-based, so position 2 reads record index 1. No
                            // record gives bare settings for that position; a custom record (id
                            // above 100) starts a UI-data load, and the LoadUiData case sends the
                            // reply; a preset gives bare settings with no payload.
                            UiEqRecord runningPeq = peqMgr.peqData.categoryAt(activeCategoryId - 1);
                            if (runningPeq == null) {
                                LorvevelEQSettings settings = createSettings(activeCategoryId);
                                LinkedList<LorvevelEQSettings> settingList = new LinkedList<>();
                                settingList.add(settings);
                                eqSettingNotify = new LorvevelEQStatusMsg(settingList);
                                eqSettingNotify.setMessageId(LorvevelMessageID.RUNNING_PEQ_STATUS);
                                updateResult(LorvevelStatusCode.STATUS_SUCCESS, eqSettingNotify);
                                break;
                            } else if (runningPeq.catId > 100) {
                                PeqIndexThread getPeqIndexThread = new PeqIndexThread(runningPeq.groupIdx);
                                getPeqIndexThread.start();
                                break;
                            } else {
                                LorvevelEQSettings settings = createSettings(runningPeq.catId);
                                LinkedList<LorvevelEQSettings> settingList = new LinkedList<>();
                                settingList.add(settings);
                                eqSettingNotify = new LorvevelEQStatusMsg(settingList);
                                eqSettingNotify.setMessageId(LorvevelMessageID.RUNNING_PEQ_STATUS);
                                updateResult(LorvevelStatusCode.STATUS_SUCCESS, eqSettingNotify);
                                break;
                            }
                        }
                    }
                    break;
                }
                // Finishes a load started by PeqIndexThread; by now onLoadPeqUiData and
                // onLoadPeqUiExtData have filled currentSettings.
                case LoadUiData: {
                    switch (flowExecutor.runningFlow.command) {
                        case GET_RUNNING_EQ_SETTINGS: {
                            LinkedList<LorvevelEQSettings> settings = new LinkedList<>();
                            settings.add(currentSettings);
                            eqSettingNotify = new LorvevelEQStatusMsg(settings);
                            if (flowExecutor.runningFlow.command == LorvevelSdkManager.FlowCommand.SET_EQ_SETTINGS) {
                                eqSettingNotify.setMessageId(LorvevelMessageID.PEQ_INFO);
                            } else {
                                eqSettingNotify.setMessageId(LorvevelMessageID.RUNNING_PEQ_STATUS);
                            }
                            updateResult(LorvevelStatusCode.STATUS_SUCCESS, eqSettingNotify);
                            break;
                        }
                        case GET_ALL_EQ_SETTINGS:
                            // In a get-all walk the load appended one entry, so getAllEqPayload
                            // picks up at the following record.
                            getAllEqPayload(PeqControlImpl.this);
                            break;
                    }
                    break;
                }
                case ReadUiExtData: {
                    // Second step of a replace: the reloaded extended data gets the target's
                    // 1-based position as its index and is saved back to slot nvOffset;
                    // currentCommand becomes UpdateUiExtData, whose case ends the flow.
                    PeqUiExtData uiExtData = peqMgr.peqData.peqUiExtData;
                    uiExtData.index = targetIndex;
                    int offset = nvOffset;
                    PeqManager.Role deviceRole = resolveDeviceRole();
                    PeqData peqData = peqMgr.peqData;
                    ReentrantLock lock = peqMgr.peqLock;
                    LorvevelLogger peqLogger = peqMgr.logger;
                    if (offset >= 0 && offset <= 3) {
                        try {
                            if (lock.tryLock() || lock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                                peqMgr.currentCommand = PeqManager.PeqCommand.UpdateUiExtData;
                                peqData.reset();
                                peqData.setGroupIdx(offset);
                                peqMgr.queueSaveUiExtData(offset, uiExtData, deviceRole);
                                peqMgr.startPollStageQueue6();
                            }
                        } catch (Exception e) {
                            peqLogger.e(e);
                        } finally {
                            if (lock.isHeldByCurrentThread()) {
                                lock.unlock();
                            }
                        }
                        break;
                    }
                    peqLogger.d("LorvevelPeqMgr", "peqNvOffset should be 0~3");
                    break;
                }
                // Both ids are looked up in settingList. A missing one (no get-all yet) leaves the
                // cached list as it is, and the replace, already done on the device, is still
                // reported. The moved setting takes the target's place and its active flag, and the
                // source entry is dropped. Example: ids [1, 2, 101, 102],
                // moving 102 onto 101, give fromPos 3 and toPos 2, and the list becomes [1, 2,
                // 102] with the moved entry's index set to 3.
                case UpdateUiExtData: {
                    int fromPos = -1;
                    for (int i = 0; i < settingList.size(); i++) {
                        if (settingList.get(i).getCategoryId() == fromCategoryId) {
                            fromPos = i;
                            break;
                        }
                    }
                    int toPos = -1;
                    for (int i = 0; i < settingList.size(); i++) {
                        if (settingList.get(i).getCategoryId() == toCategoryId) {
                            toPos = i;
                            break;
                        }
                    }
                    if (fromPos >= 0 && toPos >= 0) {
                        LorvevelEQSettings settings = settingList.get(fromPos);
                        if (settingList.get(toPos).getStatus() == 1) {
                            settings.setStatus(1);
                        }
                        settings.getEqPayload().setIndex(toPos + 1);
                        settingList.set(toPos, settings);
                        settingList.remove(fromPos);
                    }
                    new LinkedList<LorvevelEQSettings>().addAll(settingList);
                    eqSettingNotify = new LorvevelBaseMsg();
                    eqSettingNotify.setMessageId(LorvevelMessageID.REPLACE_EQ_STATUS);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, eqSettingNotify);
                    break;
                }
                default:
                    break;
            }
        }

        // Fails the running flow with a bare message carrying that flow's message id; with no
        // running flow the message is null and updateResult only moves on to the next flow.
        @Override
        public final void onActionError(PeqManager.PeqCommand action) {
            logger.d(tag, "function = OnActionError: " + action);
            LorvevelBaseMsg eqSettingNotify = null;
            if (flowExecutor.runningFlow == null) {
                logger.d(tag, "state = mRunningFlow is null");
            } else {
                logger.d(tag, "state = RunningFlow: " + flowExecutor.runningFlow.command);
                eqSettingNotify = new LorvevelBaseMsg();
                eqSettingNotify.setMessageId(flowExecutor.runningFlow.messageId);
            }
            updateResult(LorvevelStatusCode.STATUS_FAIL, eqSettingNotify);
        }

        // Ends the running flow with STATUS_TIMEOUT and a message carrying its id; the from label
        // is only logged.
        @Override
        public final void onResponseTimeout(String from) {
            logger.d(tag, "function = onResponseTimeout: " + from);
            if (flowExecutor.runningFlow == null) {
                logger.d(tag, "state = mRunningFlow is null");
                return;
            }
            LorvevelBaseMsg eqSettingNotify = new LorvevelBaseMsg();
            eqSettingNotify.setMessageId(flowExecutor.runningFlow.messageId);
            logger.d(tag, "state = RunningFlow: " + flowExecutor.runningFlow.command);
            updateResult(LorvevelStatusCode.STATUS_TIMEOUT, eqSettingNotify);
        }
    };

    /**
     * Runs peqMgr.loadUiData for one custom slot on its own thread, so the callback that starts it
     * returns before the load begins; the outcome arrives through onLoadPeqUiData,
     * onLoadPeqUiExtData and a LoadUiData completion.
     */
    public final class PeqIndexThread extends Thread {
        public final int index;

        public PeqIndexThread(int index) {
            this.index = index;
        }

        @Override
        public final void run() {
            // The role is resolved each run, so earbuds load with DUAL and other devices with
            // AGENT; exceptions are only logged and send no result.
            try {
                PeqManager.Role deviceRole = resolveDeviceRole();
                peqMgr.loadUiData(index, deviceRole);
            } catch (Exception e) {
                logger.e(e);
            }
        }
    }

    /**
     * Builds a PeqManager for the host registered at the device's target address, then registers
     * PEQ_CALLBACK under the tag LorvevelPEQControl inside a block synchronized on the manager's
     * listener manager.
     */
    public PeqControlImpl(LorvevelSdkManager flowExecutor, LorvevelConnector connector) {
        super();
        this.flowExecutor = flowExecutor;
        device = connector.device;
        final AbstractHost deviceRegistry = connector.linker.getHost(device.getTargetAddr());
        ConnectionType connectionType;
        UUID serviceUUID;
        String relatedDeviceMAC = "";
        if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE || device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            device.getTargetAddr();
            connectionType = ConnectionType.SPP;
            BleConnection.ConnectionMode connectionMode = BleConnection.ConnectionMode.AUTO;
            serviceUUID = ServiceUuids.SERVICE_UUID;
            UUID leftRideUUID = ServiceUuids.SERVICE_UUID;
            UUID rightRideUUID = ServiceUuids.SERVICE_UUID;
            relatedDeviceMAC = device.getRelatedDeviceMAC();
        } else {
            device.getTargetAddr();
            connectionType = ConnectionType.SPP;
            serviceUUID = ServiceUuids.SERVICE_UUID;
        }
        peqMgr = new PeqManager(deviceRegistry);
        PeqListenerMgr listenerMgr = peqMgr.listenerMgr;
        synchronized (listenerMgr) {
            if (!listenerMgr.listeners.contains("LorvevelPEQControl")) {
                listenerMgr.logger.d("LorvevelPeqListenerMgr", "addListener: tag = ".concat("LorvevelPEQControl"));
                listenerMgr.listeners.put("LorvevelPEQControl", PEQ_CALLBACK);
            }
        }
        peqMgr.errorFlag = true;
    }

    /**
     * Starts device work for the running request and returns true for the five commands handled
     * here, false for any other; results come later through PEQ_CALLBACK, or at once through
     * updateResult when input is rejected.
     */
    @Override
    public final boolean executeRequest(DeviceRequest request) {
        logger.d(tag, "function = execFlow");
        logger.d(tag, "variable = " + new Gson().toJson(request));
        switch (request.command) {
            case GET_ALL_EQ_SETTINGS:
            case GET_RUNNING_EQ_SETTINGS: {
                logger.d(tag, "function = doGetEQSettings-begin");
                // Get requests wait up to 2000 ms per response. A get-all clears both the cache
                // and recordList, so the walk in getAllEqPayload starts again from position 0.
                peqMgr.rspTimeoutMs = 2000;
                logger.d(tag, "state = setRespTimeout:2000");
                PeqData peqData = peqMgr.peqData;
                if (request.command == LorvevelSdkManager.FlowCommand.GET_ALL_EQ_SETTINGS) {
                    settingList.clear();
                    peqData.recordList.clear();
                }
                ReentrantLock lock = peqMgr.peqLock;
                LorvevelLogger peqLogger = peqMgr.logger;
                peqLogger.d("LorvevelPeqMgr", "updateGroupFlow");
                try {
                    if (lock.tryLock() || lock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                        // Stages 2 and 3 and a module query make up the read batch, and the
                        // GetEqSetting case handles its completion.
                        peqMgr.currentCommand = PeqManager.PeqCommand.GetEqSetting;
                        peqData.reset();
                        ConcurrentLinkedQueue<PeqStage> tasks = peqData.stageQueue;
                        tasks.offer(new PeqStageTask(peqMgr, 2));
                        tasks.offer(new PeqStageTask(peqMgr, 3));
                        tasks.offer(new PeqStageModuleQuery(peqMgr));
                        peqMgr.startPollStageQueue6();
                    }
                } catch (Exception e) {
                    peqLogger.e(e);
                } finally {
                    if (lock.isHeldByCurrentThread()) {
                        lock.unlock();
                    }
                }
                logger.d(tag, "function = doGetEQSettings-end");
                break;
            }
            case SET_EQ_SETTINGS: {
                logger.d(tag, "function = setAndEnable-begin");
                // Sets wait up to 10000 ms. SaveOrNot and CategoryId are unboxed by cast, so they
                // must be present with the types setEQSetting puts in.
                peqMgr.rspTimeoutMs = 10000;
                logger.d(tag, "state = setRespTimeout:10000");
                saveToDevice = (boolean) request.extras.get("SaveOrNot");
                // On earbuds, a save is cancelled unless flowExecutor.isPartnerExisting is set.
                if (flowExecutor.deviceType == DeviceType.EARBUDS &&
                        saveToDevice && !flowExecutor.isPartnerExisting) {
                    logger.d(tag, "error = doSetEQSettings: partner is not exist.");
                    updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                    break;
                }
                int categoryId = (int) request.extras.get("CategoryId");
                LorvevelEQPayload eqPayload = (LorvevelEQPayload) request.extras.get("Payload");
                currentSettings = null;
                LinkedList settingList = this.settingList;
                PeqData peqData = peqMgr.peqData;
                // Ids 0..100 only select: 0 gives a bare active entry and selects group 0, while
                // any other preset uses its 1-based record position both to pick the cached entry
                // and as the group index.
                if (categoryId <= 100) {
                    if (categoryId == 0) {
                        currentSettings = new LorvevelEQSettings();
                        currentSettings.setCategoryId(0);
                        currentSettings.setStatus(1);
                        peqMgr.setPeqGroupIdx((byte) 0);
                    } else {
                        int peqIndex = peqData.indexOfCategory(categoryId);
                        if (peqIndex < 0 || peqIndex > settingList.size()) {
                            logger.d(tag, "error = EQ index is invalid");
                            updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                            break;
                        }
                        logger.d(tag, "state = peqIndex is " + peqIndex);
                        logger.d(tag, "state = mEqSettingList size is " + settingList.size());
                        // The cache is read by 1-based position, so it must come from a get-all in
                        // the same record order as recordList.
                        currentSettings = (LorvevelEQSettings) settingList.get(peqIndex - 1);
                        peqMgr.setPeqGroupIdx((byte) peqIndex);
                    }
                } else if (categoryId > 100 && categoryId < 105 && eqPayload != null) {
                    // Any band with a non-positive frequency or Q cancels the request; returning
                    // true still marks it handled.
                    for (LorvevelEQPayload.EQIDParam iirParam : eqPayload.getIirParams()) {
                        if (iirParam.getFrequency() <= 0 || iirParam.getQValue() <= 0) {
                            logger.d(tag, "error = the value of Freq and Q should be larger than 0.");
                            updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                            return true;
                        }
                    }
                    // check sample rate
                    if (eqPayload.getAllSampleRates() != null) {
                        // With a rate list, every value must be one that sampleRateFromValue
                        // knows, and the manager's rate map is replaced by a new map keyed by
                        // those rates.
                        HashMap<SampleRate, Double> rateGainMap = new HashMap<>();
                        for (int rate : eqPayload.getAllSampleRates()) {
                            SampleRate r = sampleRateFromValue(rate);
                            if (r == null) {
                                logger.d(tag, "error = SampleRate not support: " + rate);
                                updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                                return true;
                            }
                            rateGainMap.put(r, (double) rate);
                        }
                        peqMgr.rateGainMap = rateGainMap;
                    } else {
                        SampleRate r = sampleRateFromValue(eqPayload.getSampleRate());
                        if (r == null) {
                            logger.d(tag, "error = SampleRate not support: " + eqPayload.getSampleRate());
                            updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                            break;
                        }
                        // A single rate is added to the existing map only if absent and the map
                        // holds fewer than 4 entries; for example, a map already holding 4 other
                        // rates stays as it is.
                        Double gain = (double) eqPayload.getSampleRate();
                        boolean exist = false;
                        for (SampleRate k : peqMgr.rateGainMap.keySet()) {
                            if (k == r) {
                                exist = true;
                                break;
                            }
                        }
                        if (!exist && peqMgr.rateGainMap.size() < 4) {
                            peqMgr.rateGainMap.put(r, gain);
                        }
                    }

                    // Reuses the cached entry for this id when a get-all produced one; a new entry
                    // starts inactive and joins the cache only when saving.
                    for (LorvevelEQSettings peqSetting : this.settingList) {
                        if (peqSetting.getCategoryId() == categoryId) {
                            currentSettings = peqSetting;
                            break;
                        }
                    }
                    if (currentSettings == null) {
                        currentSettings = new LorvevelEQSettings();
                        currentSettings.setCategoryId(categoryId);
                        currentSettings.setStatus(0);
                        if (saveToDevice) {
                            settingList.add(currentSettings);
                        }
                    }
                    currentSettings.setEqPayload(eqPayload);
                    int peqUiExtIndex = categoryId - 100 - 1;
                    // The 1-based record position to select after saving; an id not yet in
                    // recordList takes the next position, so 3 records give 4.
                    byte peqIndex = (byte) peqData.indexOfCategory(categoryId);
                    if(peqIndex == -1) {
                        peqIndex = (byte)(peqData.recordList.size() + 1);
                    }
                    logger.d(tag,"state = doSetEQSettings: categoryId: "+categoryId);
                    // Exactly 10 bands are sent. Params past bandCount or past the end of the list
                    // become disabled type-2 bands with zero values. Params past the tenth are not
                    // sent.
                    PeqBand[] settings = new PeqBand[10];
                    List<LorvevelEQPayload.EQIDParam> paramList = eqPayload.getIirParams();
                    for (int j = 0; j < paramList.size() && j < settings.length; j++) {
                        float frequency = paramList.get(j).getFrequency();
                        // The value sent as q is the frequency divided by the requested Q:
                        // frequency 1000 with Q 2 sends 500.
                        float q = frequency / paramList.get(j).getQValue();
                        float g = paramList.get(j).getGainValue();
                        byte t = (byte) paramList.get(j).getBandType();
                        if (j < eqPayload.getBandCount()) {
                            settings[j] = new PeqBand(t, frequency, q, g, (byte) 1);
                        } else {
                            settings[j] = new PeqBand((byte) 2, (float) 0.0, (float) 0.0, (float) 0.0, (byte) 0);
                        }
                    }
                    for (int j = paramList.size(); j < 10; j++) {
                        settings[j] = new PeqBand((byte) 2, (float) 0.0, (float) 0.0, (float) 0.0, (byte) 0);
                    }
                    PeqUiData uiData = new PeqUiData(settings);
                    // The left gain feeds both the coefficients and the stored gain; the payload's
                    // right gain is not read here.
                    uiData.gain = eqPayload.getLeftGain();
                    PeqUiExtData uiExtData = new PeqUiExtData();
                    uiExtData.categoryId = categoryId;
                    uiExtData.index = eqPayload.getIndex();
                    // A rate list is stored as a bitmask with bit r.ordinal() set for each rate,
                    // so rates with ordinals 4 and 5 give 48; a single rate is stored as its plain
                    // value. These are the two forms getSupportedSampleRates decodes.
                    if (eqPayload.getAllSampleRates() != null) {
                        int values = 0;
                        for (int rate : eqPayload.getAllSampleRates()) {
                            SampleRate r = sampleRateFromValue(rate);
                            values |= 1 << r.ordinal();
                        }
                        uiExtData.sampleRate = values;
                    } else {
                        uiExtData.sampleRate = eqPayload.getSampleRate();
                    }
                    uiExtData.bandCount = (short) eqPayload.getBandCount();
                    // Gain goes to the device in hundredths, so 2.5 becomes 250.
                    uiExtData.gain = (int) (eqPayload.getLeftGain() * 100.0);
                    PeqManager.Role role = resolveDeviceRole();
                    boolean bIsSaveToDevice = saveToDevice;
                    PeqListenerMgr mgr = peqMgr.listenerMgr;
                    ReentrantLock lock = peqMgr.peqLock;
                    LorvevelLogger peqLogger = peqMgr.logger;
                    if (peqUiExtIndex < 0 || peqUiExtIndex > 3) {
                        peqLogger.d("LorvevelPeqMgr", "peqIndex should be 0~3");
                    } else {
                        try {
                            // Coefficients are built from the ten bands first; if that fails, the
                            // listeners are notified and nothing is queued.
                            if (lock.tryLock() || lock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                                peqMgr.currentCommand = PeqManager.PeqCommand.UpdateAndSave;
                                if (!peqMgr.generateCoefs6(uiData)) {
                                    peqLogger.d("LorvevelPeqMgr", "failed to generate PEQ coef");
                                    mgr.notifyFailure(peqMgr.currentCommand);
                                } else {
                                    peqData.reset();
                                    ConcurrentLinkedQueue<PeqStage> tasks = peqData.stageQueue;
                                    // The coefficient command is queued whether or not saving.
                                    // Saving adds the slot's UI data, extended data and
                                    // coefficients, stages 2 and 3, a select of the entry's
                                    // position and a module query; the batch completes as
                                    // UpdateAndSave.
                                    tasks.offer(new StageSaveCommand(peqMgr, peqMgr.coefByRate));
                                    if (bIsSaveToDevice) {
                                        peqMgr.queueSaveUiData(peqUiExtIndex, uiData, role);
                                        peqMgr.queueSaveUiExtData(peqUiExtIndex, uiExtData, role);
                                        peqMgr.queueSaveCoef(peqUiExtIndex, role);
                                        tasks.offer(new PeqStageTask(peqMgr, 2));
                                        tasks.offer(new PeqStageTask(peqMgr, 3));
                                        tasks.offer(new StageSelectCommand(peqMgr, peqIndex));
                                        tasks.offer(new PeqStageModuleQuery(peqMgr));
                                    }
                                    peqMgr.startPollStageQueue6();
                                }
                            }
                        } catch (Exception e) {
                            peqLogger.e(e);
                            mgr.notifyFailure(peqMgr.currentCommand);
                        } finally {
                            if (lock.isHeldByCurrentThread()) {
                                lock.unlock();
                            }
                        }
                    }

                } else if (categoryId > 100 && categoryId < 105 && eqPayload == null) {
                    // Without a payload an id 101..104 can only select a slot already in
                    // recordList, and only when not saving; saving without a payload cancels.
                    if (!saveToDevice) {
                        if (peqData.indexOfCategory(categoryId) != -1) {
                            byte peqIndex = (byte) peqData.indexOfCategory(categoryId);
                            logger.d(tag, "state = peqIndex is " + (int) peqIndex);
                            logger.d(tag, "state = mEqSettingList size is " + settingList.size());
                            currentSettings = (LorvevelEQSettings) settingList.get(peqIndex - 1);
                            peqMgr.setPeqGroupIdx(peqIndex);
                        } else {
                            logger.d(tag, "error = EQ index is not exist; please save EQ data first.");
                            updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                        }
                    } else {
                        updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                    }
                } else {
                    // Any other id, negative or from 105 up, cancels.
                    logger.d(tag, "error = EQ index range is 0~104; and the eqPayload should not be null if index is 101~104");
                    updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                }
                logger.d(tag, "function = setAndEnable-end");
                break;
            }
            case REPLACE_EQ_SETTINGS: {
                logger.d(tag, "function = doReplaceEQSettings-begin");
                // Replace waits up to 2000 ms per response; on earbuds it needs the partner, like
                // the other writes.
                peqMgr.rspTimeoutMs = 2000;
                logger.d(tag, "state = setRespTimeout:2000");
                if (flowExecutor.deviceType == DeviceType.EARBUDS && !flowExecutor.isPartnerExisting) {
                    logger.d(tag, "error = doReplaceEQSettings: partner is not exist.");
                    updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                    break;
                }
                // Both ids must name records now in recordList, and nvOffset takes the source
                // record's groupIdx, which the later steps require to be a custom slot 0..3.
                fromCategoryId = (int) request.extras.get("CategoryId");
                toCategoryId = (int) request.extras.get("CategoryIdTo");
                PeqData peqData = peqMgr.peqData;
                int fromIndex = peqData.indexOfCategory(fromCategoryId);
                targetIndex = peqData.indexOfCategory(toCategoryId);
                if (fromIndex < 0 || targetIndex < 0) {
                    logger.d(tag, "error = EQ index is invalid");
                    updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                    break;
                }
                nvOffset = peqData.categoryAt(fromIndex - 1).groupIdx;
                int target = targetIndex;
                int fromId = fromCategoryId;
                try {
                    byte[] content = peqData.getEqRecordBytes();
                    if (content != null && content.length != 0) {
                        // Split the current content into per-category blocks
                        LinkedList<byte[]> groups = new LinkedList<>();
                        int groupCount = ByteUtil.bytesToU16(content[1], content[0]);
                        int pos = 2;
                        for (int idx = 0; idx < groupCount; idx++) {
                            // Blocks have the same layout as in the backup parse: each spans its
                            // band count * 4 + 2 bytes.
                            int next = ByteUtil.bytesToU16(content[pos + 1], content[pos]) * 4 + 2 + pos;
                            int length = next - pos;
                            byte[] group = new byte[length];
                            System.arraycopy(content, pos, group, 0, length);
                            groups.add(group);
                            pos = next;
                        }
                        // The source block and record overwrite the target's, and then the
                        // source's own entries are removed. Example: four entries, moving position
                        // 4 onto 3, sets index 2 to the fourth entry and removes index 3, leaving
                        // three entries with the moved one third.
                        int toPos = target - 1;
                        int fromPos = peqData.indexOfCategory(fromId) - 1;
                        List<UiEqRecord> categories = peqData.recordList;
                        categories.set(toPos, categories.get(fromPos));
                        groups.set(toPos, groups.get(fromPos));
                        categories.remove(fromPos);
                        groups.remove(fromPos);
                        int total = 2;
                        for (byte[] group : groups) {
                            total += group.length;
                        }
                        byte[] merged = new byte[total];
                        merged[0] = (byte) groups.size();
                        int writePos = 2;
                        for (byte[] group : groups) {
                            System.arraycopy(group, 0, merged, writePos, group.length);
                            writePos += group.length;
                        }
                        peqData.recordList = categories;
                        peqData.setPeqSubset(merged);
                        // The device-side replace always runs with the DUAL role and the 1-based
                        // target position; the remaining steps continue from the ReplacePEQSetting
                        // completion.
                        peqMgr.replacePeqSetting(PeqManager.Role.DUAL, (byte) target);
                    }
                } catch (Exception e) {
                    peqMgr.logger.e(e);
                    peqMgr.listenerMgr.notifyFailure(peqMgr.currentCommand);
                }
                if (fromIndex > 100) {
                    logger.d(tag, "error = EQ index range is 0~104; and the eqPayload should not be null if index is 101~104");
                    updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                }
                logger.d(tag, "function = doReplaceEQSettings-end");
                break;
            }
            case RESET_EQ_SETTINGS: {
                // Reset needs the partner on earbuds too; the CategoryId extra is kept in
                // backupIndex for onLoadBackupPeqSubContent.
                if (flowExecutor.deviceType == DeviceType.EARBUDS && !flowExecutor.isPartnerExisting) {
                    logger.d(tag, "error = doResetEQSettings: partner is not exist.");
                    updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                    break;
                }
                peqMgr.rspTimeoutMs = 2000;
                logger.d(tag, "state = setRespTimeout:2000");
                backupIndex = (int) request.extras.get("CategoryId");
                PeqData peqData = peqMgr.peqData;
                ReentrantLock lock = peqMgr.peqLock;
                try {
                    if (lock.tryLock() || lock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                        if (peqData.stageQueue != null) {
                            peqData.reset();
                        }
                        // Here currentCommand is cleared and only a category command with 0 is
                        // queued; the restore itself is built later in onLoadBackupPeqSubContent.
                        peqMgr.currentCommand = null;
                        ConcurrentLinkedQueue<PeqStage> tasks = peqData.stageQueue;
                        tasks.offer(new PeqCategoryCommand(peqMgr, 0));
                        peqMgr.startPollStageQueue6();
                    }
                } catch (Exception e) {
                    peqMgr.logger.e(e);
                } finally {
                    if (lock.isHeldByCurrentThread()) {
                        lock.unlock();
                    }
                }
                break;
            }
            default:
                // An unhandled command returns false to the flow executor, and no result is sent
                // from here.
                return false;
        }
        return true;
    }

    /**
     * Queues a replace; the extras keys match what executeRequest reads, and REPLACE_EQ_STATUS is
     * the id used in error and timeout replies.
     */
    @Override
    public final void replaceEQSetting(int fromIndex, int toIndex, LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("CategoryId", fromIndex);
        extras.put("CategoryIdTo", toIndex);
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.REPLACE_EQ_SETTINGS, LorvevelMessageID.REPLACE_EQ_STATUS, extras, listener);
        flowExecutor.addFlow(request);
    }

    /**
     * Queues a reset; CategoryId carries the 1-based record position to restore from the backup.
     */
    @Override
    public final void resetEQSetting(int index, LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("CategoryId", index);
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.RESET_EQ_SETTINGS, LorvevelMessageID.RESET_EQ_STATUS, extras, listener);
        flowExecutor.addFlow(request);
    }

    /**
     * Queues a get-all with no extras; its success and failure replies carry PEQ_INFO.
     */
    @Override
    public final void getAllEQSettings(LorvevelDeviceListener listener) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_ALL_EQ_SETTINGS, LorvevelMessageID.PEQ_INFO, listener);
        flowExecutor.addFlow(request);
    }

    /**
     * Queues a read of the running entry; its replies carry RUNNING_PEQ_STATUS.
     */
    @Override
    public final void getRunningEQSetting(LorvevelDeviceListener listener) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_RUNNING_EQ_SETTINGS, LorvevelMessageID.RUNNING_PEQ_STATUS, listener);
        flowExecutor.addFlow(request);
    }

    /**
     * Queues a set; index is a category id from 0 to 104, and a payload is needed only for
     * 101..104 when writing a slot.
     */
    @Override
    public final void setEQSetting(int index, LorvevelEQPayload eqPayload, boolean saveOrNot, LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("CategoryId", index);
        extras.put("Payload", eqPayload);
        extras.put("SaveOrNot", saveOrNot);
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_EQ_SETTINGS, LorvevelMessageID.PEQ_INFO, extras, listener);
        flowExecutor.addFlow(request);
    }

    @Override
    public final PeqManager getLorvevelPeqMgr() {
        return peqMgr;
    }

    /**
     * Builds an entry with no payload; it is active only when categoryId equals activeCategoryId.
     */
    public final LorvevelEQSettings createSettings(int categoryId) {
        LorvevelEQSettings settings = new LorvevelEQSettings();
        settings.setCategoryId(categoryId);
        if (categoryId == activeCategoryId) {
            settings.setStatus(1);
        } else {
            settings.setStatus(0);
        }
        return settings;
    }

    /**
     * Walks recordList from the cache size: presets are appended as bare entries, while a custom
     * record stops the walk and starts a UI-data load, and the LoadUiData completion calls this
     * again after onLoadPeqUiData appended the loaded entry. Example: ids 1, 2, 101, 3 append 1
     * and 2, load the slot for 101, then on the next call append 3 and reply because it is the
     * last record.
     */
    public static void getAllEqPayload(PeqControlImpl control) {
        control.logger.d(control.tag, "function = getAllEqPayload()");
        int i = control.settingList.size();
        // Once the cache is as long as the parsed count the reply goes out; this is how a walk
        // ending on a custom record finishes.
        if (i >= control.totalSettingCount) {
            control.notifyGetAllEqPayload();
            return;
        }
        PeqData peqData = control.peqMgr.peqData;
        while (i < peqData.recordList.size()) {
            UiEqRecord eqInstance = peqData.categoryAt(i);
            if (eqInstance.catId > 100) {
                PeqIndexThread getPeqIndexThread = control.new PeqIndexThread(eqInstance.groupIdx);
                getPeqIndexThread.start();
                break;
            } else {
                LorvevelEQSettings settings = control.createSettings(eqInstance.catId);
                control.settingList.add(settings);
                // A preset in the last position sends the reply from inside the loop; an empty
                // record list with count 0 is already answered by the check above.
                if (i == peqData.recordList.size() - 1) {
                    control.notifyGetAllEqPayload();
                }
                i++;
            }
        }
    }

    /**
     * Replies with success and a copy of the whole cache as PEQ_INFO.
     */
    public final void notifyGetAllEqPayload() {
        logger.d(tag, "function = notifyGetAllEqPayload()");
        LinkedList<LorvevelEQSettings> settings = new LinkedList<>();
        settings.addAll(settingList);
        LorvevelEQStatusMsg eqSettingNotify = new LorvevelEQStatusMsg(settings);
        eqSettingNotify.setMessageId(LorvevelMessageID.PEQ_INFO);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, eqSettingNotify);
    }

    /**
     * Hands the result for the running request to a new ResultNotifier thread while holding the
     * flow lock, waiting up to 3000 ms for it, and then calls runNextFlow in every case, even when
     * no request was running or the lock was not taken.
     */
    public final void updateResult(LorvevelStatusCode status, LorvevelBaseMsg msg) {
        LorvevelSdkManager flow = flowExecutor;
        logger.d(tag, "function = updateResult");
        logger.d(tag, "result = " + new Gson().toJson(msg));
        boolean locked = false;
        try {
            if (flow.lock.tryLock() || flow.lock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                locked = true;
                DeviceRequest request = flow.runningFlow;
                if (request != null) {
                    new Thread(new ResultNotifier(this, request, status, msg)).start();
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (locked) {
                flow.lock.unlock();
            }
        }
        flow.runNextFlow();
    }

    /**
     * categoryId here is a 1-based record position: the entry takes that record's catId and is
     * active when the position equals activeCategoryId. Only bands with enable set to 1 become
     * params, in band order, and bandCount is their number, so ten bands with the first four
     * enabled give four params and bandCount 4.
     */
    public static LorvevelEQSettings convertToSettings(PeqControlImpl control, int categoryId, PeqUiData settings) {
        List<PeqBand> bands;
        int categoryId2 = control.peqMgr.peqData.categoryAt(categoryId - 1).catId;
        LorvevelEQSettings lorvevelEQSettings = new LorvevelEQSettings();
        lorvevelEQSettings.setCategoryId(categoryId2);
        if (categoryId == control.activeCategoryId) {
            lorvevelEQSettings.setStatus(1);
        } else {
            lorvevelEQSettings.setStatus(0);
        }
        control.logger.d(control.tag, "function = convertToEqPayload");
        LorvevelEQPayload eqPayload = null;
        if (settings != null) {
            eqPayload = new LorvevelEQPayload();
            bands = settings.bands;
            control.logger.d(control.tag, "state = peqBandInfoList size: " + bands.size());
            LinkedList<LorvevelEQPayload.EQIDParam> peqIIRParam = new LinkedList<>();
            int bandCount = 0;
            for (int i = 0; i < bands.size(); i++) {
                PeqBand peqBandInfo = bands.get(i);
                if (peqBandInfo.enable == 1) {
                    LorvevelEQPayload.EQIDParam eqIDParam = new LorvevelEQPayload.EQIDParam();
                    eqIDParam.setFrequency(peqBandInfo.freq);
                    eqIDParam.setGainValue(peqBandInfo.gain);
                    eqIDParam.setBandType(peqBandInfo.type);
                    eqIDParam.setQValue(peqBandInfo.q);
                    peqIIRParam.add(eqIDParam);
                    if (peqBandInfo.enable == 1) {
                        ++bandCount;
                    }
                }
            }
            eqPayload.setBandCount(bandCount);
            eqPayload.setIirParams(peqIIRParam);
        }
        // The payload's rate goes through the same normalisation as in onLoadPeqUiExtData, which
        // later replaces these values with the slot's stored ones.
        int[] sampleRates = getSupportedSampleRates(eqPayload.getSampleRate());
        eqPayload.setAllSampleRates(sampleRates);
        if (eqPayload.getSampleRate() < SampleRate.R8.getSampleRateValue()) {
            int firstCustomValue = SampleRate.R441.getSampleRateValue();
            if (sampleRates.length == 3) {
                for (int value : sampleRates) {
                    if (value != SampleRate.R441.getSampleRateValue() && value != SampleRate.R48.getSampleRateValue()) {
                        firstCustomValue = value;
                        break;
                    }
                }
            }
            eqPayload.setSampleRate(firstCustomValue);
        }
        lorvevelEQSettings.setEqPayload(eqPayload);
        return lorvevelEQSettings;
    }

    /**
     * Values below R8's value are a bitmask where bit i, for i from 0 up to R96's ordinal, adds
     * SampleRate.valueOf(i); any other value is one rate, returned after R441's and R48's values
     * unless it equals one of them. Example: R48's value gives two entries, R96's value gives
     * three.
     */
    public static int[] getSupportedSampleRates(int sampleRate) {
        LinkedList<Integer> sampleRates = new LinkedList<>();
        if (sampleRate < SampleRate.R8.getSampleRateValue()) {
            short sampleRateMask = (short) sampleRate;
            for (short i = 0; i <= SampleRate.R96.ordinal(); i++) {
                if ((sampleRateMask & 1 << i) != 0) {
                    sampleRates.add((int) SampleRate.valueOf(i).getSampleRateValue());
                }
            }
        } else {
            sampleRates.add(SampleRate.R441.getSampleRateValue());
            sampleRates.add(SampleRate.R48.getSampleRateValue());
            if (sampleRate != SampleRate.R441.getSampleRateValue() && sampleRate != SampleRate.R48.getSampleRateValue()) {
                sampleRates.add(sampleRate);
            }
        }
        int[] sampleRateArray = new int[sampleRates.size()];
        for (int i = 0; i < sampleRates.size(); i++) {
            sampleRateArray[i] = sampleRates.get(i);
        }
        return sampleRateArray;
    }

    /**
     * Maps one of ten exact values to its constant; any other, such as 22050, gives null, which
     * set requests treat as unsupported and cancel.
     */
    public static SampleRate sampleRateFromValue(int value) {
        SampleRate sampleRate = null;
        switch (value) {
            case 8000:
                sampleRate = SampleRate.R8;
                break;
            case 16000:
                sampleRate = SampleRate.R16;
                break;
            case 24000:
                sampleRate = SampleRate.R24;
                break;
            case 32000:
                sampleRate = SampleRate.R32;
                break;
            case 44100:
                sampleRate = SampleRate.R441;
                break;
            case 48000:
                sampleRate = SampleRate.R48;
                break;
            case 50000:
                sampleRate = SampleRate.R50;
                break;
            case 88200:
                sampleRate = SampleRate.R882;
                break;
            case 96000:
                sampleRate = SampleRate.R96;
                break;
            case 192000:
                sampleRate = SampleRate.R192;
                break;
        }
        return sampleRate;
    }

    /**
     * Earbuds are handled as DUAL and every other device type as AGENT; CLIENT is never returned,
     * so every check against CLIENT in this class takes its non-CLIENT path.
     */
    public final PeqManager.Role resolveDeviceRole() {
        PeqManager.Role role;

        if (flowExecutor.deviceType == DeviceType.EARBUDS) {
            role = PeqManager.Role.DUAL;
        } else {
            role = PeqManager.Role.AGENT;
        }

        return role;
    }
}
