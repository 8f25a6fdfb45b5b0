/*
 * Runs PEQ device operations as a queue of stage objects held in the shared PeqData, moving to the
 * next stage each time host packets complete the current one. Public entry methods take peqLock,
 * reset the data, queue stages chosen by Role and call startPollStageQueue6; the queueSave methods
 * only build a payload and queue stages, leaving locking and polling to the caller. The host data
 * listener feeds each packet to the current stage, then retries it, fails it, or polls the next
 * one, and reports success once the queue drains. A response timer guarded by timerLock runs
 * RspTimeoutTask to retry or abandon a stage, and generateCoefs6 fills coefByRate, which
 * queueSaveCoef serializes.
 */
package app.peq.manager;

import app.host.AbstractHost;
import app.host.HostDataListener;
import app.host.HostStateListener;
import app.host.TxScheduler;

import app.peq.PeqCategoryCommand;
import app.peq.PeqConfigCommand;
import app.peq.PeqConfigRelayCommand;
import app.peq.PeqIndexOneCommand;
import app.peq.PeqStageHostAudioSaveStatusRelay;
import app.peq.PeqStageModuleQuery;
import app.peq.PeqStageSaveUiExtDataRelayCommand;
import app.peq.PeqStageTask;
import app.peq.PeqTypeFiveCommand;
import app.peq.PeqTypeFourCommand;
import app.peq.StageLoadUiDataCommand;
import app.peq.StageLoadUiDataFlaggedCommand;
import app.peq.StageLoadUiExtDataCommand;
import app.peq.StageLoadUiExtDataRelayCommand;
import app.peq.StageSelectCommand;

import app.peq.data.PeqBand;
import app.peq.data.PeqData;
import app.peq.data.PeqUiData;
import app.peq.data.PeqUiExtData;
import app.peq.data.StageData;
import app.peq.data.UiEqRecord;

import app.peq.types.SampleRate;

import app.transport.Transport;

import bytes.ByteUtil;

import com.lorvevel.libNativePeq.NativePeq;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages PEQ operations by queueing stages and driving them through host responses
 */
public final class PeqManager {

    // host used to exchange PEQ packets
    public final AbstractHost hostManager;
    // log instance
    public final LorvevelLogger logger = LorvevelLogger.getInstance();

    // A timer to count response timeout
    public Timer rspTimer;
    // response timeout in milliseconds
    public int rspTimeoutMs = 2000;
    // flag to indicate whether a failed current stage is reported as an error
    public boolean errorFlag = false;
    // a listener manager to collect listeners and fire them to monitor events
    public final PeqListenerMgr listenerMgr;
    /**
     * Guards peqData.currentStage, the stage queue and currentCommand across the host callback
     * thread, the timer thread and public callers. Being reentrant, a thread already holding it,
     * such as setPeqGroupIdx calling startPollStageQueue6, gets it again at once through
     * tryLock().
     */
    public final ReentrantLock peqLock = new ReentrantLock();
    /**
     * Guards only rspTimer and rspTimeoutTask, kept apart from peqLock so stopRspTimer6 can run
     * from code that already holds peqLock.
     */
    public final ReentrantLock timerLock = new ReentrantLock();
    // A timeout task to notify PEQ of response timeout
    public RspTimeoutTask rspTimeoutTask;

    /**
     * Filled in the constructor with two entries, 44100.0 and 48000.0; generateCoefs6 makes one
     * coefficient set per key and passes the value to NativePeq.setParam. It is a Hashtable, so
     * the order of rates is not fixed.
     */
    public Map<SampleRate, Double> rateGainMap;
    /**
     * Null until generateCoefs6 runs; queueSaveCoef reads its size and values, so generateCoefs6
     * must run first.
     */
    public HashMap coefByRate;
    /**
     * Passed to the success, failure and timeout notices; in this class it is set only to
     * SetPEQGroupIdx, ReplacePEQSetting, LoadUiData or null.
     */
    public PeqCommand currentCommand;
    public String label;

    public static int coefAddrBase = 0xF233;
    public static int uiAddrBase = 0xF234;
    /**
     * Plus 28 this gives 0xF27C, the first custom record address used by queueSaveCoef and
     * parseEqRecordList.
     */
    public static int extAddrBase = 0xF260;

    /**
     * Taken from the PeqData singleton right after the constructor replaces it, so each new
     * manager starts with fresh stage state.
     */
    public final PeqData peqData;

    /**
     * class constructor
     *
     * @param hostManager host used to exchange PEQ packets
     */
    public PeqManager(AbstractHost hostManager) {
        // A listener to monitor host data
        HostDataListener hostDataListener = new HostDataListener() {

            // Left empty: scheduler timeouts are not used here, as stage timeouts come from
            // RspTimeoutTask.
            @Override
            public void onHostScheduleTimeout(TxScheduler.TxData txData) {
            }

            // Runs on the host's receive path. It waits at most 5 s for peqLock; if the lock is
            // not obtained, the packet is dropped and true is still returned.
            @Override
            public boolean onHostPacketReceived(byte[] packet) {
                try {
                    if (peqLock.tryLock() || peqLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                        // The 16-bit register address is taken from packet bytes 4 and 5, and the
                        // packet type from byte 1; the stage uses both to match its reply.
                        int addr = ByteUtil.bytesToU16(packet[5], packet[4]);
                        byte type = packet[1];
                        // With no stage running, or a stage not yet waiting for a reply, the
                        // packet is not handled and false is returned.
                        if (peqData.currentStage == null) {
                            return false;
                        }
                        if (!peqData.currentStage.isWaitingResp()) {
                            logger.d("LorvevelPeqMgr", "mIsWaitingResp == false");
                            return false;
                        }
                        peqData.currentStage.onPacketReceived(addr, type, packet);

                        // A ready stage has its timer stopped first, so a late timeout cannot act
                        // on a stage that has already answered.
                        if (peqData.currentStage.isReady()) {
                            stopRspTimer6();

                            // When doRetry returns true the stage stays current and the next
                            // packet or timeout drives it again.
                            if (peqData.currentStage.doRetry()) {
                                return true;
                            }

                            // retry fail
                            if (errorFlag) {
                                logger.e("LorvevelPeqMgr",
                                         "gMgrPeqData.mCurrentStage(" + peqData.currentStage
                                                 .getClass().getSimpleName() + ") isError!");
                                // Clearing the current stage makes later packets return false
                                // until a new operation starts polling.
                                peqData.currentStage = null;
                                logger.d("LorvevelPeqMgr", "unlockScheduler()");
                                hostManager.setDeviceName("LorvevelPEQ");
                                listenerMgr.notifyFailure(currentCommand);
                                return true;
                            }
                        }
                        // On completion the next queued stage becomes current and is reset; when
                        // the queue is empty, poll returns null and the operation is reported as a
                        // success.
                        if (peqData.currentStage.isCompleted()) {
                            stopRspTimer6();

                            // current stage has completed, proceed with the next one
                            peqData.currentStage = peqData.stageQueue.poll();
                            if (peqData.currentStage != null) {
                                peqData.currentStage.reset();
                            } else {
                                logger.d("LorvevelPeqMgr", "unlockScheduler()");
                                hostManager.setDeviceName("LorvevelPEQ");
                                listenerMgr.notifySuccess(currentCommand);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.e(e);
                    listenerMgr.notifyFailure(currentCommand);
                } finally {
                    // Unlocks only when this thread holds the lock, because the lock attempt may
                    // have timed out.
                    if (peqLock.isHeldByCurrentThread()) {
                        peqLock.unlock();
                    }
                }
                return true;
            }

        };
        // a listener to monitor host connection state
        HostStateListener hostStateListener = new HostStateListener() {

            // Switches the host to the H4 protocol as soon as it is initialized, before any PEQ
            // packet is exchanged.
            @Override
            public void onHostInitialized() {
                hostManager.setMode(Transport.Protocol.H4);
            }

            @Override
            public void onHostWaitingConnectable() {
            }

            @Override
            public void onHostConnected() {
            }

            // Reopens the host after a disconnect only while hostManager.enabled is true, so a
            // host that was switched off stays closed.
            @Override
            public void onHostDisconnected() {
                String cmd = "onHostDisconnected reopen flag: " + hostManager.enabled;
                logger.d("LorvevelPeqMgr", cmd);
                if (hostManager.enabled) {
                    hostManager.reopen();
                }
            }

            @Override
            public void onHostError(int err) {
            }
        };
        // Listeners are registered last, after every final field is set, so callbacks never see a
        // null peqData or listenerMgr.
        listenerMgr = new PeqListenerMgr();
        rateGainMap = new Hashtable<>();
        rateGainMap.put(SampleRate.R441, 44100.0);
        rateGainMap.put(SampleRate.R48, 48000.0);
        // The new instance is stored under PeqData.instanceLock, so other threads using that lock
        // see the new object.
        synchronized (PeqData.instanceLock) {
            PeqData.instance = new PeqData();
        }
        peqData = PeqData.getInstance();
        this.hostManager = hostManager;
        // Both listeners use the same fixed key, which destroy6 uses to remove them.
        hostManager.addStateListener("LorvevelPeqMgr", hostStateListener);
        hostManager.addDataListener("LorvevelPeqMgr", hostDataListener);
    }

    /**
     * A task run when a stage response times out
     */
    public final class RspTimeoutTask extends TimerTask {

        /**
         * Runs on the Timer thread. It waits at most 5 s for peqLock and otherwise gives up
         * without touching any state.
         */
        @Override
        public void run() {
            logger.d("LorvevelPeqMgr", "RspTimeoutTask()");
            try {
                if (!peqLock.tryLock() && !peqLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                    return;
                }
                // The timer is dropped because its task is now running; the task field itself is
                // left for stopRspTimer6 to cancel.
                rspTimer = null;
                if (peqData.currentStage == null) {
                    hostManager.setDeviceName("LorvevelPEQ");
                    return;
                }

                // A stage that retries stays current; only when doRetry returns false is the whole
                // operation abandoned.
                if (peqData.currentStage.doRetry()) {
                    return;
                }

                // The stage name is read before currentStage is cleared, because the timeout
                // notice needs it.
                String cmdName = peqData.currentStage.getSimpleName();
                logger.d("LorvevelPeqMgr", cmdName + ": RspTimeoutTask");
                // no retry, notify user and clear states
                currentCommand = null;
                peqData.currentStage = null;
                // peqData.reset() runs after the stage is cleared, so neither a later packet nor a
                // later poll picks up the abandoned operation.
                peqData.reset();
                hostManager.setDeviceName("LorvevelPEQ");
                // notify user of the timeout
                listenerMgr.notifyTimeout(cmdName);
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (peqLock.isHeldByCurrentThread()) {
                    peqLock.unlock();
                }
            }
        }
    }

    /**
     * stop the timer, unregister from the host and remove all listeners
     */
    public void destroy6() {
        // The timer is stopped before the listeners are detached, so no timeout or packet reaches
        // a half-destroyed manager; errors are only logged.
        logger.d("LorvevelPeqMgr", "destroy()");
        try {
            stopRspTimer6();
            if (hostManager != null) {
                hostManager.setDeviceName("LorvevelPEQ");
                hostManager.removeStateListener("LorvevelPeqMgr");
                hostManager.removeDataListener("LorvevelPeqMgr");
            }
            listenerMgr.logger.d("LorvevelPeqListenerMgr", "clearListener");
            // The listener list is cleared under the listenerMgr monitor, so a notice fired at the
            // same moment does not iterate a list that is being changed.
            synchronized (listenerMgr) {
                listenerMgr.listeners.clear();
                listenerMgr.logger.d("LorvevelPeqListenerMgr", "cleared");
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Commands tracked as the current PEQ operation
     */
    public enum PeqCommand {
        /**
         * Only SetPEQGroupIdx, ReplacePEQSetting and LoadUiData are assigned in this class; the
         * other values are set elsewhere or not used here.
         */
        RealTimeUpdate,
        SaveCoef,
        SaveUiData,
        LoadUiData,
        GetPEQGroupNum,
        GetPEQGroupIdx,
        SetPEQGroupIdx,
        UpdateAndSave,
        ResetPEQSetting,
        ReplacePEQSetting,
        ReadUiExtData,
        UpdateUiExtData,
        GetEqSetting,
        CheckLDAC,
    }

    /**
     * Select a PEQ
     *
     * @param idx the PEQ index to be selected
     */
    public void setPeqGroupIdx(byte idx) {
        try {
            // After a reset, the select stage is queued ahead of the module query, so the query
            // reads the newly selected group. If the lock is not obtained within 5 s, nothing is
            // queued and nothing is reported.
            if (peqLock.tryLock() || peqLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                currentCommand = PeqCommand.SetPEQGroupIdx;
                peqData.reset();
                peqData.stageQueue.offer(new StageSelectCommand(this, idx));
                peqData.stageQueue.offer(new PeqStageModuleQuery(this));
                startPollStageQueue6();
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (peqLock.isHeldByCurrentThread()) {
                peqLock.unlock();
            }
        }
    }

    /**
     * Build the UiExtData payload and queue the stages that save it
     */
    public void queueSaveUiExtData(int idx, PeqUiExtData uiExtData, Role role) {
        // The payload is categoryId, index, sampleRate, bandCount (always 2 bytes) and gain, in that
        // order. The second copy into sRawPayload steps by 1 and leaves the bytes unchanged. This
        // method neither takes peqLock nor starts polling; the caller does both.
        peqData.setGroupIdx(idx);
        // With two-byte results from shortToBytes, the payload is 10 bytes: categoryId, index,
        // sampleRate, bandCount and gain, two bytes each.
        ArrayList<Byte> sRawPayload = new ArrayList<Byte>();
        ArrayList<Byte> sTmp = new ArrayList<Byte>();

        final int id = 1;
        byte[] temp = ByteUtil.shortToBytes((short) uiExtData.categoryId);
        for (int i = 0; i < temp.length; i += id) {
            sTmp.add(temp[i]);
        }

        temp = ByteUtil.shortToBytes((short) uiExtData.index);
        for (int i = 0; i < temp.length; i += id) {
            sTmp.add(temp[i]);
        }

        temp = ByteUtil.shortToBytes((short) uiExtData.sampleRate);
        for (int i = 0; i < temp.length; i += id) {
            sTmp.add(temp[i]);
        }

        temp = ByteUtil.shortToBytes(uiExtData.bandCount);
        for (int k = 0; k < 2; k++) {
            sTmp.add(temp[k]);
        }

        temp = ByteUtil.shortToBytes((short) uiExtData.gain);
        for (int i = 0; i < temp.length; i += id) {
            sTmp.add(temp[i]);
        }

        int payloadSize = sTmp.size();
        byte[] payload = new byte[payloadSize];
        for (int i = 0; i < sTmp.size(); i++) {
            payload[i] = sTmp.get(i);
        }

        for (int i = 0; i < payloadSize; i += id) {
            sRawPayload.add(payload[i]);
        }

        payload = new byte[sRawPayload.size()];
        for (int i = 0; i < sRawPayload.size(); i++) {
            payload[i] = sRawPayload.get(i);
        }

        String cmd = "genSaveUiExtDataPayload payload: " + ByteUtil.toHexString("", payload);
        logger.d("LorvevelPeqMgr", cmd);

        // Kept in peqData so the queued save stages can read it when they run.
        peqData.uiExtPayload = payload;

        // The queued stages depend on role. CLIENT gets task 0, a relay config using SaveUiData,
        // and the ext-data relay; AGENT gets the SaveUiExtData config and task 6; DUAL gets all
        // five in that order.
        if (role != Role.AGENT) {
            peqData.stageQueue.offer(new PeqStageTask(this, 0));
            peqData.stageQueue.offer(
                    new PeqConfigRelayCommand(this, PeqConfigCommand.PeqConfig.SaveUiData));
            peqData.stageQueue.offer(new PeqStageSaveUiExtDataRelayCommand(this));

        }
        if (role != Role.CLIENT) {

            peqData.stageQueue.offer(
                    new PeqConfigCommand(this, PeqConfigCommand.PeqConfig.SaveUiExtData));
            peqData.stageQueue.offer(new PeqStageTask(this, 6));

        }
    }

    /**
     * Build the UiData payload and queue the stages that save it
     */
    public void queueSaveUiData(int idx, PeqUiData uiData, Role role) {
        // The header is the address 0xEF00 + idx, stored low byte first; for idx 2 that is 0xEF02,
        // so uiHeader is {0x02, 0xEF}.
        int addr = 0xEF00 + idx;
        peqData.uiHeader[0] = (byte) (addr & 0xff);
        peqData.uiHeader[1] = (byte) ((addr >> 8) & 0xff);

        ArrayList<Byte> sRawPayload = new ArrayList<Byte>();
        ArrayList<Byte> sTmp = new ArrayList<Byte>();
        // Payload layout: the group byte, then rawData, then for each band its enable byte, type
        // byte, and its freq, gain, bw and q byte arrays in that order.
        sTmp.add(uiData.group);

        final int id = 1;
        byte[] temp = uiData.rawData;
        for (int i = 0; i < temp.length; i += id) {
            sTmp.add(temp[i]);
        }

        for (PeqBand band : uiData.bands) {
            ArrayList<Byte> sBandData = new ArrayList<Byte>();
            sBandData.add(band.enable);
            sBandData.add(band.type);
            byte[] bandTemp = band.freqBytes;
            for (int i = 0; i < bandTemp.length; i += id) {
                sBandData.add(bandTemp[i]);
            }
            bandTemp = band.gainBytes;
            for (int i = 0; i < bandTemp.length; i += id) {
                sBandData.add(bandTemp[i]);
            }
            bandTemp = band.bwBytes;
            for (int i = 0; i < bandTemp.length; i += id) {
                sBandData.add(bandTemp[i]);
            }
            bandTemp = band.qBytes;
            for (int i = 0; i < bandTemp.length; i += id) {
                sBandData.add(bandTemp[i]);
            }

            int bandBytesSize = sBandData.size();
            byte[] b = new byte[bandBytesSize];
            for (int i = 0; i < sBandData.size(); i++) {
                b[i] = sBandData.get(i);
            }

            for (int i = 0; i < bandBytesSize; i += id) {
                sTmp.add(b[i]);
            }
        }

        int payloadSize = sTmp.size();
        byte[] payload = new byte[payloadSize];
        for (int i = 0; i < sTmp.size(); i++) {
            payload[i] = sTmp.get(i);
        }

        for (int i = 0; i < payloadSize; i += id) {
            sRawPayload.add(payload[i]);
        }

        payload = new byte[sRawPayload.size()];
        for (int i = 0; i < sRawPayload.size(); i++) {
            payload[i] = sRawPayload.get(i);
        }

        String cmd = "genSaveUiDataPayload payload: " + ByteUtil.toHexString("", payload);
        logger.d("LorvevelPeqMgr", cmd);

        // Like queueSaveUiExtData, this neither takes peqLock, sets currentCommand nor starts
        // polling; the caller must do all three.
        peqData.uiPayload = payload;

        // CLIENT queues task 0, the SaveUiData relay config and PeqTypeFiveCommand; AGENT queues
        // the SaveUiData config and task 5; DUAL queues the relay group first, then the local one.
        if (role != Role.AGENT) {
            peqData.stageQueue.offer(new PeqStageTask(this, 0));
            peqData.stageQueue.offer(
                    new PeqConfigRelayCommand(this, PeqConfigCommand.PeqConfig.SaveUiData));
            peqData.stageQueue.offer(new PeqTypeFiveCommand(this));
        }
        if (role != Role.CLIENT) {
            peqData.stageQueue.offer(
                    new PeqConfigCommand(this, PeqConfigCommand.PeqConfig.SaveUiData));
            peqData.stageQueue.offer(new PeqStageTask(this, 5));
        }
    }

    /**
     * Cancel the response timer and its timeout task
     */
    public void stopRspTimer6() {
        logger.d("LorvevelPeqMgr", "stopRspTimer()");

        try {
            // Waits at most 3 s for timerLock; if it is not obtained, the timer is left running.
            if (timerLock.tryLock() || timerLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                if (rspTimer != null) {
                    // Timer.cancel drops every task still scheduled on that timer, and the task is
                    // also cancelled, so a pending timeout cannot run later.
                    rspTimer.cancel();
                    rspTimer = null;
                }

                if (rspTimeoutTask != null) {
                    rspTimeoutTask.cancel();
                    rspTimeoutTask = null;
                }

            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (timerLock.isHeldByCurrentThread()) {
                timerLock.unlock();
            }
        }

    }

    /**
     * Queue the stages that replace the PEQ setting with the given index
     */
    public void replacePeqSetting(Role role, byte userIdx) {
        try {
            if (peqLock.tryLock() || peqLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                // State is reset before stages are queued, so the new operation starts from an
                // empty queue.
                peqData.reset();

                currentCommand = PeqCommand.ReplacePEQSetting;

                // The local path (all roles but CLIENT) and the relay path (all roles but AGENT)
                // are queued first, and the group select is always last. For DUAL the order is:
                // SavePeqPath config, category 1, task 0, SavePeqPath relay, index one, select.
                if (role != Role.CLIENT) {
                    peqData.stageQueue.offer(
                            new PeqConfigCommand(this, PeqConfigCommand.PeqConfig.SavePeqPath));
                    peqData.stageQueue.offer(new PeqCategoryCommand(this, 1));
                }

                if (role != Role.AGENT) {
                    peqData.stageQueue.offer(new PeqStageTask(this, 0));
                    peqData.stageQueue.offer(
                            new PeqConfigRelayCommand(this, PeqConfigCommand.PeqConfig.SavePeqPath));
                    peqData.stageQueue.offer(new PeqIndexOneCommand(this));
                }
                peqData.stageQueue.offer(new StageSelectCommand(this, userIdx));
                startPollStageQueue6();
            }
        } catch (Exception e) {
            logger.e(e);
            // Unlike setPeqGroupIdx and loadUiData, an exception here is also reported to
            // listeners as a failure.
            listenerMgr.notifyFailure(currentCommand);
        } finally {
            if (peqLock.isHeldByCurrentThread()) {
                peqLock.unlock();
            }
        }
    }

    /**
     * Queue the stages that load the UI data of a PEQ group (index 0~4)
     */
    public void loadUiData(int idx, Role role) {
        // Only indexes 0 to 4 are accepted; any other value is logged and ignored, with no
        // listener notice.
        if (idx < 0 || idx > 4) {
            logger.e("LorvevelPeqMgr", "input 1~4");
            return;
        }

        try {
            if (peqLock.tryLock() || peqLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                currentCommand = PeqCommand.LoadUiData;
                // Same header rule as queueSaveUiData: idx 4 gives 0xEF04, stored as {0x04, 0xEF}.
                int addr = 0xEF00 + idx;
                peqData.uiHeader[0] = (byte) (addr & 255);
                peqData.uiHeader[1] = (byte) (addr >> 8 & 255);
                // The group index is set before peqData.reset(), and the header bytes are written
                // before the load stages capture them.
                peqData.setGroupIdx(idx);

                peqData.reset();

                // AGENT and DUAL queue the plain UI and ext-data load stages; CLIENT queues the
                // flagged UI load and the ext-data relay load instead.
                if (role != Role.CLIENT) {
                    peqData.stageQueue.offer(new StageLoadUiDataCommand(this, peqData.uiHeader));
                    peqData.stageQueue.offer(new StageLoadUiExtDataCommand(this, peqData.uiExtHeader));
                } else {
                    peqData.stageQueue.offer(new StageLoadUiDataFlaggedCommand(this, peqData.uiHeader));
                    peqData.stageQueue.offer(new StageLoadUiExtDataRelayCommand(this, peqData.uiExtHeader));
                }

                startPollStageQueue6();
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (peqLock.isHeldByCurrentThread()) {
                peqLock.unlock();
            }
        }
    }

    /**
     * Start the next queued stage if none is running
     */
    public synchronized void startPollStageQueue6() {
        logger.d("LorvevelPeqMgr", "startPollStagetQueue");
        try {
            if (peqLock.tryLock() || peqLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                if (peqData.currentStage == null) {
                    peqData.currentStage = peqData.stageQueue.poll();
                    peqData.currentStage.reset();

                } else {
                    String currentStageLog = "gMgrPeqData.mCurrentStage = " + peqData.currentStage.getSimpleName();
                    logger.d("LorvevelPeqMgr", currentStageLog);
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (peqLock.isHeldByCurrentThread()) {
                peqLock.unlock();
            }
        }

    }

    /**
     * Build the coefficient payload and queue the stages that save it
     */
    public void queueSaveCoef(int idx, Role role) {
        // The key is idx + 0xF27C, stored low byte first; idx 1 gives 0xF27D, so coefKey is {0x7D,
        // 0xF2}.
        int addr = idx + (extAddrBase + 28);
        peqData.coefKey[0] = (byte) (addr & 255);
        peqData.coefKey[1] = (byte) (addr >> 8 & 255);

        ArrayList arrayList = new ArrayList();
        // number of coefficient sets
        byte[] payload = ByteUtil.shortToBytes((short) coefByRate.size());
        arrayList.add(Byte.valueOf(payload[0]));
        arrayList.add(Byte.valueOf(payload[1]));

        arrayList.add(Byte.valueOf((byte) 0));
        arrayList.add(Byte.valueOf((byte) 0));

        // Each StageData is appended whole, in HashMap iteration order, which is not tied to rate
        // order. An empty map gives a 4-byte payload with a count of 0.
        Iterator stageIt = coefByRate.values().iterator();

        while (stageIt.hasNext()) {
            StageData stageData = (StageData) stageIt.next();
            byte[] stageBytes = stageData.toBytes();
            int length = stageBytes.length;

            for (int i = 0; i < length; ++i) {
                arrayList.add(stageBytes[i]);
            }
        }

        payload = new byte[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++) {
            payload[i] = (Byte) arrayList.get(i);
        }
        logger.d("LorvevelPeqMgr", "genSaveCoefPayload payload: " + ByteUtil.toHexString("", payload));

        peqData.coefData = payload;

        // Tasks 2 and 3 are queued for every role before any save step.
        peqData.stageQueue.offer(new PeqStageTask(this, 2));

        peqData.stageQueue.offer(new PeqStageTask(this, 3));

        // For AGENT the resulting order is: task 2, task 3, SaveCoef config, task 4, SavePeqPath
        // config, category 1, SaveAudioPath config, task 1. CLIENT replaces each local group with
        // its relay group, ending with the audio save status relay.
        if (role != Role.AGENT) {
            peqData.stageQueue.offer(new PeqStageTask(this, 0));
            peqData.stageQueue.offer(
                    new PeqConfigRelayCommand(this, PeqConfigCommand.PeqConfig.SaveCoef));
            peqData.stageQueue.offer(new PeqTypeFourCommand(this));

        }
        if (role != Role.CLIENT) {
            peqData.stageQueue.offer(new PeqConfigCommand(this, PeqConfigCommand.PeqConfig.SaveCoef));
            peqData.stageQueue.offer(new PeqStageTask(this, 4));
        }
        if (role != Role.AGENT) {
            peqData.stageQueue.offer(
                    new PeqConfigRelayCommand(this, PeqConfigCommand.PeqConfig.SavePeqPath));
            peqData.stageQueue.offer(new PeqIndexOneCommand(this));
            peqData.stageQueue.offer(
                    new PeqConfigRelayCommand(this, PeqConfigCommand.PeqConfig.SaveAudioPath));
        }
        if (role != Role.CLIENT) {
            peqData.stageQueue.offer(
                    new PeqConfigCommand(this, PeqConfigCommand.PeqConfig.SavePeqPath));
            peqData.stageQueue.offer(new PeqCategoryCommand(this, 1));
            peqData.stageQueue.offer(
                    new PeqConfigCommand(this, PeqConfigCommand.PeqConfig.SaveAudioPath));
        }
        if (role != Role.AGENT) {
            peqData.stageQueue.offer(new PeqStageHostAudioSaveStatusRelay(this));
        }
        if (role != Role.CLIENT) {
            peqData.stageQueue.offer(new PeqStageTask(this, 1));
        }
    }

    /**
     * Parse the EQ record bytes into the record list of the PEQ data
     */
    public void parseEqRecordList() {
        // Layout: a 16-bit record count in bytes 0 and 1, then records starting at offset 2. Null
        // data or fewer than 2 bytes leaves recordList unchanged.
        byte[] bytes = peqData.getEqRecordBytes();
        if (bytes != null && bytes.length >= 2) {
            List<UiEqRecord> list = new LinkedList<>();
            int num = ByteUtil.bytesToU16(bytes[1], bytes[0]);
            int offset = 2;
            for (int i = 0; i < num; i++) {
                // Each record needs 6 bytes from its offset to read its count and address; a short
                // buffer ends the loop and keeps the records parsed so far.
                if (offset < 0 || offset + 6 > bytes.length) {
                    logger.e("LorvevelPeqMgr", "eqRecordList truncated at record " + i + " of " + num);
                    break;
                }
                UiEqRecord uiEq = new UiEqRecord();
                // A record's 16-bit freqdot count is read at offset and its address at offset + 4;
                // the next record starts 2 + count * 4 bytes later. For example, a count of 3
                // advances the offset by 14.
                int freqdotSize = ByteUtil.bytesToU16(bytes[offset + 1], bytes[offset]);
                int addr = ByteUtil.bytesToU16(bytes[offset + 5], bytes[offset + 4]);

                // records stored at the custom addresses map to group index and category id
                int customStartAddr = extAddrBase + 28;
                // Addresses 0xF27C to 0xF27F map to group 0 to 3 and category 101 to 104; for
                // example, 0xF27D gives group 1 and category 102.
                if (addr == customStartAddr || addr == customStartAddr + 1 || addr == customStartAddr + 2) {
                    uiEq.groupIdx = ByteUtil.bytesToU16(bytes[offset + 5], bytes[offset + 4]) - extAddrBase - 28;
                    uiEq.catId = 101 + uiEq.groupIdx;
                } else if (addr == customStartAddr + 3) {
                    uiEq.groupIdx = ByteUtil.bytesToU16(bytes[offset + 5], bytes[offset + 4]) - extAddrBase - 28;
                    uiEq.catId = 101 + uiEq.groupIdx;
                } else {
                    // Any other address gets group 0 and a category equal to its 1-based position
                    // in the list, so the second record gets category 2.
                    uiEq.groupIdx = 0;
                    uiEq.catId = list.size() + 1;
                }
                offset += 2 + freqdotSize * 4;
                list.add(uiEq);
                logger.d("LorvevelPeqMgr", "eqRecordList add record.catID=" + uiEq.catId);
            }

            // The new list replaces recordList only after every record has been read or the input
            // ran out.
            peqData.recordList = list;
        }
    }

    /**
     * Generate the coefficients of the enabled bands for every sampling rate
     *
     * @return false if the native coefficient generation fails
     */
    public boolean generateCoefs6(PeqUiData uiData) {
        Iterator sampleRateIt;
        double setNum;
        // coefByRate is replaced at the start, so after a failure it holds only the rates finished
        // before the failing one.
        coefByRate = new HashMap();
        sampleRateIt = this.rateGainMap.keySet().iterator();

        while (sampleRateIt.hasNext()) {
            SampleRate sampleRate = (SampleRate) sampleRateIt.next();
            // Only bands with enable == 1 are kept; their count is passed to setParam together
            // with the rate value from rateGainMap.
            List<PeqBand> bandList = new ArrayList();
            Iterator it = uiData.bands.iterator();


            while (it.hasNext()) {
                PeqBand band = (PeqBand) it.next();
                boolean bandEnabled = band.enable == 1;
                if (bandEnabled) {
                    bandList.add(band);
                }
            }

            NativePeq.setParam(0, ((Double) rateGainMap.get(sampleRate)).doubleValue(), bandList.size(), 1, 0, 0);

            setNum = 0.0D;
            it = bandList.iterator();

            while (it.hasNext()) {
                PeqBand band = (PeqBand) it.next();
                boolean bandEnabled = band.enable == 1;
                if (bandEnabled) {
                    double freq = band.freq;
                    double gain = band.gain;
                    float bw = band.bw;
                    double q = band.q;
                    byte type = band.type;

                    logger.d("LorvevelPeqMgr", "setPeqPoint type: " + type);
                    logger.d("LorvevelPeqMgr", "setPeqPoint freq: " + freq);
                    logger.d("LorvevelPeqMgr", "setPeqPoint gain: " + gain);
                    logger.d("LorvevelPeqMgr", "setPeqPoint bw: " + (double) bw);
                    logger.d("LorvevelPeqMgr", "setPeqPoint q: " + q);

                    // Type 0 and type 1 both call setXpfPoint, with last argument 2 and 1; types
                    // 2, 3 and 4 set a peaking, low-shelf and high-shelf point with the gain. A
                    // band of any other type sets no point but still takes a slot index.
                    if (type == 0) {
                        NativePeq.setXpfPoint(0, (int) setNum, freq, q, 2);
                    } else if (type == 1) {
                        NativePeq.setXpfPoint(0, (int) setNum, freq, q, 1);
                    } else if (type == 2) {
                        NativePeq.setPeqPoint(0, (int) setNum, freq, gain, q);
                    } else if (type == 3) {
                        NativePeq.setLsfPoint(0, (int) setNum, freq, gain, q);
                    } else if (type == 4) {
                        NativePeq.setHsfPoint(0, (int) setNum, freq, gain, q);
                    }

                    setNum = setNum + 1;
                }
            }

            // A rate with no enabled bands produces no StageData and is left out of coefByRate.
            if (setNum > 0) {
                logger.d("LorvevelPeqMgr", "sampling rate: " + sampleRate.toString());

                int returnCode = NativePeq.generateCofe(0);
                logger.d("LorvevelPeqMgr", "generateCofe returnCode: " + returnCode);
                // A nonzero result from generateCofe stops the whole method with false; the result
                // of changeRescaleCofe is only logged.
                if (returnCode != 0) {
                    return false;
                }

                returnCode = NativePeq.changeRescaleCofe(0, uiData.rescale);
                logger.d("LorvevelPeqMgr", "changeRescaleCofe returnCode: " + returnCode);
                short cofeCount = (short) NativePeq.getCofeCount(0);
                logger.d("LorvevelPeqMgr", "getCofeCount: " + cofeCount);

                short[] cofeShorts = NativePeq.getCofeParam(0);

                StringBuilder shortsBuilder = new StringBuilder();
                for (int i = 0; i < cofeShorts.length; i++) {
                    shortsBuilder.append(cofeShorts[i]);
                    shortsBuilder.append(',');
                }
                logger.d("LorvevelPeqMgr", "getCofeParam(shorts): " + shortsBuilder.toString().trim());
                // Each coefficient short becomes two bytes at position i * 2, so 10 shorts give 20
                // bytes.
                byte[] cofeBytes = new byte[cofeShorts.length * 2];

                for (int i = 0; i < cofeShorts.length; i++) {
                    byte[] shortBytes = ByteUtil.shortToBytes(cofeShorts[i]);
                    System.arraycopy(shortBytes, 0, cofeBytes, i * 2, 2);
                }

                logger.d("LorvevelPeqMgr", "getCofeParam(bytes): " + ByteUtil.toHexString("", cofeBytes));
                StageData stageData = new StageData(sampleRate.getSampleRateValue(), cofeCount, cofeBytes);

                coefByRate.put(sampleRate, stageData);
            }
        }

        return true;
    }

    /**
     * Chooses which stages the queue methods add: AGENT skips every stage guarded by role !=
     * AGENT, CLIENT skips every stage guarded by role != CLIENT, and DUAL gets both groups.
     */
    public enum Role {
        AGENT,
        CLIENT,
        DUAL
    }

}
