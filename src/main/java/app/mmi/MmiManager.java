/*
 * Runs MMI request stages one at a time over a host connection and routes incoming host packets
 * either to broadcast notifications or to the stage awaiting a reply. Callers add stages through
 * the enqueue methods, which offer them to a FIFO queue and then call startStageQueue; that starts
 * the head stage only when no stage is current. Once hostLock is held, an incoming packet is
 * tested against the audio-path, status and RHO matchers and updates partner state. If a stage is
 * waiting, the packet is then checked as its expected response, after which the manager advances,
 * retries or stops the queue. RspTimeoutTask handles an expired response wait. currentStage and
 * the queue change under hostLock, and the timer fields change under timerLock.
 */
package app.mmi;

import com.lorvevel.liblogger.LorvevelLogger;

import mmi.LorvevelMmiManager;
import app.fota.data.FirmwareVersion;
import app.host.AbstractHost;
import app.host.HostDataListener;
import app.host.HostStateListener;
import app.host.TxScheduler;
import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.ListenerManager;
import app.mmi2.CommonCommand;
import app.mmi2.MmiStageGetBatteryStatus;
import app.mmi2.MmiStageGetDeviceInfo;
import app.mmi2.MmiStageGetKeyMap;
import app.mmi2.MmiStageRefresh;
import app.mmi2.MmiStageRelayTask;
import app.mmi2.MmiStageSetAncPassThruGain;
import app.mmi2.MmiStageSetDeviceName;
import app.mmi2.MmiStageSetDeviceNameRelay;
import app.mmi2.MmiStageSetGameMode;
import app.mmi2.MmiStageSetKeyMap;
import app.mmi2.MmiStageSetKeyMapRelay;
import app.mmi2.MmiStageSetVaIndex;
import app.mmi2.MmiStageTask;
import app.mmi2.MmiTask;
import app.mmi2.NvKeyPartnerWriteTask;
import app.mmi2.NvKeyWriteTask;
import app.mmi2.QueryCommand;
import app.mmi2.SetOnOffCommand;
import app.transport.Transport;
import bytes.ByteUtil;
import device.DeviceRole2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages the queue of MMI stages and dispatches device notifications to the
 * registered listeners.
 */
public final class MmiManager implements LorvevelMmiManager {
    /**
     * Also the key under which both host listeners are registered in the constructor and removed
     * in destroy.
     */
    private static final String TAG = "LorvevelMmiMgr";
    /**
     * Default response wait in milliseconds; timeoutMs is reset to it when a stage stops on
     * failure and when a response wait expires.
     */
    private static final int RESP_TIME_OUT_DEFAULT = 2000;
    public final LorvevelLogger logger = LorvevelLogger.getInstance();
    public final ListenerManager listenerMgr;
    /**
     * FIFO of pending MmiTask stages; its head becomes currentStage only when no stage is current.
     */
    public final ConcurrentLinkedQueue stageQueue = new ConcurrentLinkedQueue();
    /**
     * When true, a failed or timed-out stage stops the whole queue even if the stage itself does
     * not ask to stop on failure.
     */
    public boolean stopOnFail = false;
    /**
     * Serialises packet handling, queue start, host initialisation and the timeout task, so
     * currentStage and the queue change under one lock.
     */
    public final ReentrantLock hostLock = new ReentrantLock();
    /**
     * Guards rspTimer and timeoutTask while stopRspTimer cancels them.
     */
    public final ReentrantLock timerLock = new ReentrantLock();
    public int timeoutMs = RESP_TIME_OUT_DEFAULT;
    public Timer rspTimer;
    /**
     * The stage whose response is awaited; null means the queue is idle, and the next enqueue
     * starts a stage at once.
     */
    public MmiTask currentStage;
    public RspTimeoutTask timeoutTask;
    /**
     * Last partner entry found by handlePartnerNotify, or null; each new partner notify is
     * compared against it to detect a partner appearing or leaving.
     */
    public FirmwareVersion partnerInfo;
    public final AbstractHost hostManager;

    /**
     * Handles host packets. It returns true on lock timeout, on error and for packets it consumes.
     * It returns false after a RHO notify, when the current stage is not waiting, or when the
     * packet is not the stage's expected response.
     */
    private final HostDataListener dataListener = new HostDataListener() {

        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            try {
                // Tries the lock at once and then waits up to 5 s; if the lock is still
                // unavailable, the packet is dropped and true is returned.
                if (!hostLock.tryLock()
                        && !hostLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                    return true;
                }
                // The 16-bit id comes from bytes 4 and 5 and the type from byte 1; the matchers
                // below read a further 16-bit module id from bytes 6 and 7.
                int raceId = ByteUtil.bytesToU16(packet[5], packet[4]);
                byte type = packet[1];
                // Notification matchers run before any stage check, so a packet they accept never
                // reaches the current stage.
                if (isAudioPathNotify(MmiManager.this, raceId, packet, type)) {
                    return true;
                }
                if (handleStatusNotify(MmiManager.this, raceId, packet)) {
                    return true;
                }
                // A RHO notify ends processing with false; any other packet first updates partner
                // state and then goes through stage handling.
                if (handleRhoDone(MmiManager.this, raceId, packet, type)) {
                    logger.d(TAG, "RHO Done");
                } else {
                    handlePartnerNotify(MmiManager.this, raceId, packet, type);
                    // With no stage running, only an unknown notify whose byte 1 is 93 is
                    // forwarded to listeners.
                    if (currentStage == null) {
                        return handleUnknownNotify(MmiManager.this, packet);
                    }
                    if (!currentStage.isWaitingResp()) {
                        logger.d(TAG, "mIsWaitingResp == false");
                        return false;
                    }
                    logger.d(TAG, "packet: " + ByteUtil.toHexString("", packet));
                    if (currentStage.isExpectedResp(raceId, type, packet)) {
                        // The pending timer is cancelled before handleResp so the response is
                        // processed with no wait still armed.
                        stopRspTimer();
                        currentStage.handleResp(raceId, packet, type);
                        // A stage that marks itself failed stays current, and the queue is not
                        // advanced here.
                        if (currentStage.isFailed()) {
                            return true;
                        }
                        if (currentStage.isRespStatusSuccess()) {
                            listenerMgr.notifyResponseSuccess(currentStage.getSimpleName());
                        } else {
                            // On an unsuccessful status, doRetry returning true leaves the same
                            // stage current and returns.
                            if (currentStage.doRetry()) {
                                return true;
                            }
                            // Stop path: either the global stopOnFail flag or the stage's own flag
                            // clears every pending stage, resets the timeout, ends the stage and
                            // passes its name to notifyStopped.
                            if (stopOnFail || currentStage.isStopWhenFail()) {
                                logger.d(TAG, "stop when fail");
                                timeoutMs = RESP_TIME_OUT_DEFAULT;
                                String simpleName = currentStage.getSimpleName();
                                synchronized (MmiManager.this) {
                                    if (stageQueue != null) {
                                        stageQueue.clear();
                                    }
                                }
                                currentStage.isDone();
                                currentStage = null;
                                hostManager.setDeviceName("LorvevelMMI");
                                logger.d(TAG, "gLorvevelMmiListenerMgr.onStopped()");
                                listenerMgr.notifyStopped(simpleName);
                                return true;
                            }
                        }
                        // Reached on success and on a failure that neither retries nor stops. For
                        // example, with A current and B queued, a success from A starts B; if B
                        // then fails without stopping, the empty queue leaves currentStage null.
                        currentStage = (MmiTask) stageQueue.poll();
                        if (currentStage != null) {
                            logger.d(TAG, "mCurrentStage = " + currentStage.getSimpleName());
                            currentStage.start();
                            return true;
                        }
                        logger.d(TAG, "mCurrentStage == null");
                        // The fixed device name is reapplied whenever the queue goes idle or is
                        // stopped.
                        hostManager.setDeviceName("LorvevelMMI");
                        return true;
                    }

                    logger.d(TAG, "not the expected race ID or Type");
                }
            } catch (Exception e) {
                // Any exception is logged and reported as true; the finally block unlocks only if
                // this thread actually acquired the lock.
                logger.e(e);
                return true;
            } finally {
                if (hostLock.isHeldByCurrentThread()) {
                    hostLock.unlock();
                }
            }
            return false;
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.TxData txData) {
        }
    };
    private final HostStateListener stateListener = new HostStateListener() {

        @Override
        public void onHostConnected() {

        }

        @Override
        public void onHostDisconnected() {
            // A disconnect cancels the response timer, and the host reopens only when its enabled
            // flag is set.
            logger.d(TAG, "onHostDisconnected reopen flag: " + hostManager.enabled);
            stopRspTimer();
            if (hostManager.enabled) {
                hostManager.reopen();
            }
        }

        @Override
        public void onHostError(int reason) {

        }

        @Override
        public void onHostInitialized() {
            // After initialisation the transport is set to H4 and all queued and current stages
            // are discarded. If the lock is not won within 5 s, nothing is cleared.
            hostManager.setMode(Transport.Protocol.H4);
            try {
                if (hostLock.tryLock()
                        || hostLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                    stageQueue.clear();
                    currentStage = null;
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (hostLock.isHeldByCurrentThread()) {
                    hostLock.unlock();
                }
            }
        }

        @Override
        public void onHostWaitingConnectable() {
        }

    };

    /**
     * Registers both host listeners under TAG so that destroy can remove them by the same key.
     */
    public MmiManager(AbstractHost hostMgr) {
        this.listenerMgr = new ListenerManager(3);
        this.hostManager = hostMgr;
        hostMgr.addStateListener(TAG, stateListener);
        hostMgr.addDataListener(TAG, dataListener);
    }

    /**
     * Matches type 90, id 2304 and module 10 with at least 9 bytes, then calls onAudioPathNotify
     * on each non-null listener and returns true so the packet goes no further.
     */
    public static boolean isAudioPathNotify(MmiManager manager, int raceId, byte[] packet, int type) {
        if (type != 90 || raceId != 2304 || packet.length < 9
                || ByteUtil.bytesToU16(packet[7], packet[6]) != 10) {
            return false;
        }
        manager.logger.d(TAG, "isDeviceAudioPathNotify");
        byte enable = packet[8];
        for (MmiListener listener : (Collection<MmiListener>) manager.listenerMgr.listeners.values()) {
            if (listener != null) {
                listener.onAudioPathNotify();
            }
        }
        return true;
    }

    /**
     * Two status formats share type 92 or 93, id 2305 and a zero byte 8. The longer, more specific
     * form is tested first, so a packet that matches both uses it.
     */
    public static boolean handleStatusNotify(MmiManager manager, int raceId, byte[] packet) {
        LorvevelLogger logger = manager.logger;
        if (packet.length >= 13 && (packet[1] == 92 || packet[1] == 93)
                && raceId == 2305 && packet[6] == 5 && packet[7] == 0 && packet[8] == 0
                && packet[12] == 5) {
            AncLogHelper.logHexBytes("",
                    packet,
                    AncLogHelper.logAndStartBuilder(logger, TAG,
                            "Get notify for status update from device.",
                            "notify packet = "),
                    logger, TAG);
            // Bytes 6 and 7 are fixed at 5 and 0 here, so the key is 5. The data is a copy from
            // byte 9 to the end; for example, a 13-byte packet gives 4 data bytes.
            manager.listenerMgr.notifyData((packet[7] << 8) + packet[6],
                    Arrays.copyOfRange(packet, 9, packet.length));
            return true;
        }
        if (packet.length >= 10 && (packet[1] == 92 || packet[1] == 93)
                && raceId == 2305 && packet[8] == 0) {
            AncLogHelper.logHexBytes("",
                    packet,
                    AncLogHelper.logAndStartBuilder(logger, TAG,
                            "Get notify for status update from device.",
                            "notify packet = "),
                    logger, TAG);
            // Short form: the module id comes from bytes 6 and 7 and the status code from byte 9,
            // and both are passed as ints.
            int module = ByteUtil.bytesToU16(packet[7], packet[6]);
            AncLogHelper.logInt(
                    AncLogHelper.buildMessage("notifyUpdateDeviceStatus: module id = ",
                            module, ", status code = "),
                    packet[9],
                    logger, TAG);
            ListenerManager list = manager.listenerMgr;
            list.notifyIntValues(module, packet[9]);
            return true;
        }

        return false;
    }

    /**
     * Handles type 90 and id 2304 with module 20. onRhoDone goes to every non-null listener
     * whatever the result, while notifyEnabledChanged fires only when result byte 8 is 0, with
     * true when channel byte 9 is 1. Other modules return false so processing continues.
     */
    public static boolean handleRhoDone(MmiManager manager, int raceId, byte[] packet, int type) {
        if (type != 90 || raceId != 2304) {
            return false;
        }
        LorvevelLogger logger = manager.logger;
        logger.d(TAG, "isDeviceRhoDone()");
        if (ByteUtil.bytesToU16(packet[7], packet[6]) != 20) {
            logger.d(TAG, "module != 20");
            return false;
        }
        byte result = packet[8];
        byte agentChannel = packet[9];
        logger.d(TAG,
                "" + ("result = " + ByteUtil.byteToHex(result) + ", agentChannel = "
                        + ByteUtil.byteToHex(agentChannel)));
        boolean status = (result == 0);
        ListenerManager list = manager.listenerMgr;
        list.logger.d("LorvevelMmiListenerMgr",
                "notifyRhoDone: status= " + status + ", agentChannel= " + (int) agentChannel);
        for (MmiListener listener : (Collection<MmiListener>) list.listeners.values()) {
            if (listener != null) {
                listener.onRhoDone();
            }
        }
        if (status) {
            list.notifyEnabledChanged(agentChannel == 1);
        }
        return true;
    }

    /**
     * Reads bytes from index 6 as major/minor pairs, and the loop bound drops an odd trailing
     * byte. For example, length 11 yields the pairs at 6–7 and 8–9 and ignores byte 10. The first
     * pair whose major is 0x05 becomes the partner entry.
     */
    public static void handlePartnerNotify(MmiManager manager, int raceId, byte[] packet, int type) {
        if ((type == 91 || type == 93) && raceId == 3328) {
            FirmwareVersion currentPartnerInfo = null;
            ArrayList partnerInfos = new ArrayList();
            for (int i = 6; i < packet.length - 1; i += 2) {
                FirmwareVersion chipInfo = new FirmwareVersion();
                chipInfo.majorVersion = packet[i];
                chipInfo.minorVersion = packet[i + 1];
                partnerInfos.add(chipInfo);
            }
            Iterator iterator = partnerInfos.iterator();
            while (iterator.hasNext()) {
                FirmwareVersion info = (FirmwareVersion) iterator.next();
                if (info.majorVersion != 0x05) {
                    continue;
                }
                currentPartnerInfo = info;
                break;
            }
            LorvevelLogger logger = manager.logger;
            if (currentPartnerInfo == null) {
                logger.d(TAG, "partner not existing");
            } else {
                logger.d(TAG, "partner found");
            }
            ListenerManager list = manager.listenerMgr;
            // Key 104 gets 1 only when a partner appears and 0 only when one disappears, so an
            // unchanged state sends nothing; notifyFlagChanged still fires on every matching
            // notify.
            if (manager.partnerInfo == null && currentPartnerInfo != null) {
                list.notifyIntValues(104, 1);
            } else if (manager.partnerInfo != null && currentPartnerInfo == null) {
                list.notifyIntValues(104, 0);
            }
            manager.partnerInfo = currentPartnerInfo;
            if (currentPartnerInfo != null) {
                list.notifyFlagChanged(true);
            } else {
                list.notifyFlagChanged(false);
            }
        }
    }

    /**
     * Only a packet whose byte 1 is 93 is forwarded, as a full copy under key -1; any other packet
     * returns false.
     */
    public static boolean handleUnknownNotify(MmiManager manager, byte[] packet) {
        if (packet.length >= 2 && packet[1] == 93) {
            LorvevelLogger logger = manager.logger;
            AncLogHelper.logHexBytes("",
                    packet,
                    AncLogHelper.logAndStartBuilder(logger, TAG,
                            "Get unknown notify from device.",
                            "notify packet = "),
                    logger, TAG);
            packet = Arrays.copyOfRange(packet, 0, packet.length);
            ListenerManager list = manager.listenerMgr;
            list.notifyData(-1, packet);
            return true;
        }
        return false;
    }

    /**
     * Runs under hostLock, the same lock held when the queue is cleared.
     */
    public void startStageQueue() {
        logger.d(TAG, "startPollStageQueue");
        // Waits up to 5 s after a failed immediate try; if the lock is not won, new stages simply
        // remain queued.
        try {
            if (hostLock.tryLock()
                    || hostLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                // A running stage keeps its place; the response handler starts the next one when
                // the current stage completes.
                if (currentStage != null) {
                    logger.d(TAG,
                            "mCurrentStage is " + currentStage.getSimpleName());
                    return;
                }
                // On an empty queue poll returns null and currentStage stays null.
                currentStage = (MmiTask) stageQueue.poll();
                if (currentStage != null) {
                    currentStage.start();
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (hostLock.isHeldByCurrentThread()) {
                hostLock.unlock();
            }
        }
    }

    /**
     * Cancels and drops the Timer and its timeout task under timerLock; if the lock is not won
     * within 3 s, it returns and leaves both in place.
     */
    public void stopRspTimer() {
        logger.d(TAG, "stopRspTimer()");
        try {
            if (!timerLock.tryLock()
                    && !timerLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                return;
            }
            if (rspTimer != null) {
                rspTimer.cancel();
                rspTimer = null;
            }
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (timerLock.isHeldByCurrentThread()) {
                timerLock.unlock();
            }
        }
    }

    public void enqueueCommand(byte cmd) {
        // Offers the stage and calls startStageQueue, which does nothing while another stage is
        // current, so the new stage waits its turn.
        stageQueue.offer(new SetOnOffCommand(this, cmd, 0));
        startStageQueue();
    }

    /**
     * Only a non-null listener is stored under the given key; the check and the put both run while
     * synchronised on the ListenerManager.
     */
    public void addListener(String key, MmiListener listener) {
        ListenerManager list = listenerMgr;
        synchronized (list) {
            if (listener != null && !list.listeners.contains(key)) {
                list.logger.d("LorvevelMmiListenerMgr", "addListener: tag = ".concat(key));
                list.listeners.put(key, listener);
            }
        }
    }

    public void enqueueInit() {
        stageQueue.offer(new QueryCommand(this, 0));
        startStageQueue();
    }

    public void enqueueReset() {
        stageQueue.offer(new QueryCommand(this, 1));
        startStageQueue();
    }

    public void enqueueRefresh() {
        stageQueue.offer(new MmiStageRefresh(this));
        startStageQueue();
    }

    public void enqueueStageTask() {
        stageQueue.offer(new MmiStageGetDeviceInfo(this));
        startStageQueue();
    }

    public void enqueueVisibility(boolean flag) {
        stageQueue.offer(new MmiStageSetGameMode(this, flag));
        startStageQueue();
    }

    /**
     * The relay stage always runs first, and flag adds a stage task after it.
     */
    public void enqueueConnect(boolean flag) {
        stageQueue.offer(new MmiStageRelayTask(this, 2));
        if (flag) {
            stageQueue.offer(new MmiStageTask(this, 4));
        }
        startStageQueue();
    }

    /**
     * The key-map read always runs first, and flag adds a query after it.
     */
    public void enqueueMode(boolean flag) {
        stageQueue.offer(new MmiStageGetKeyMap(this, 0));
        if (flag) {
            stageQueue.offer(new QueryCommand(this, 3));
        }
        startStageQueue();
    }

    public void enqueueDefault() {
        stageQueue.offer(new MmiStageTask(this, 3));
        startStageQueue();
    }

    public void enqueueIdle() {
        stageQueue.offer(new QueryCommand(this, 2));
        startStageQueue();
    }

    public void enqueueTimedCommand(short cmd, byte param, boolean flag) {
        stageQueue.offer(new MmiStageSetAncPassThruGain(this, cmd, param, flag));
        startStageQueue();
    }

    /**
     * If building either stage throws, listeners get notifyStopped with a fixed stage name on a
     * new thread, so the callback does not run on the caller's thread.
     */
    public void enqueueDeviceName(String name, boolean flag) {
        try {
            stageQueue.offer(new MmiStageSetDeviceName(this, name));
            if (flag) {
                stageQueue.offer(new MmiStageSetDeviceNameRelay(this, name));
            }
            startStageQueue();
        } catch (Exception e) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listenerMgr.notifyStopped("MmiStageSetClassicDeviceName");
                }
            }).start();
        }
    }

    /**
     * With flag true the order is VA index, on/off, stage task, relay task; with flag false only
     * the on/off and relay stages are queued.
     */
    public void enqueueAudio(boolean flag, byte param) {
        if (flag) {
            stageQueue.offer(new MmiStageSetVaIndex(this, param, 1));
        }
        stageQueue.offer(new SetOnOffCommand(this, (byte) param, 1));
        if (flag) {
            stageQueue.offer(new MmiStageTask(this, (short) -3350, 5));
        }
        stageQueue.offer(new MmiStageRelayTask(this, (short) -3350, 3));
        startStageQueue();
    }

    /**
     * Both key maps are set and then the relay stage runs; flag adds both relay key-map stages and
     * a final stage task, giving six stages in all.
     */
    public void enqueueSetup(boolean flag) {
        stageQueue.offer(new MmiStageSetKeyMap(this, 0));
        stageQueue.offer(new MmiStageSetKeyMap(this, 1));
        stageQueue.offer(new MmiStageRelayTask(this, (short) -3353, 3));
        if (flag) {
            stageQueue.offer(new MmiStageSetKeyMapRelay(this, 0));
            stageQueue.offer(new MmiStageSetKeyMapRelay(this, 1));
            stageQueue.offer(new MmiStageTask(this, (short) -3353, 5));
        }
        startStageQueue();
    }

    public void enqueueModule(byte arg) {
        stageQueue.offer(new MmiStageGetBatteryStatus(this, arg));
        startStageQueue();
    }

    /**
     * AGENT gets only the two stage tasks and PARTNER only the two relay tasks; any other role
     * gets all four, with the stage tasks first.
     */
    public void enqueueRoleReset(DeviceRole2 role) {
        if (role != DeviceRole2.PARTNER) {
            stageQueue.offer(new MmiStageTask(this, 1));
            stageQueue.offer(new MmiStageTask(this, 2));
        }
        if (role != DeviceRole2.AGENT) {
            stageQueue.offer(new MmiStageRelayTask(this, 0));
            stageQueue.offer(new MmiStageRelayTask(this, 1));
        }
        startStageQueue();
    }

    /**
     * A non-PARTNER role gets the local NV key write, and a non-AGENT role gets the partner write,
     * queued in that order.
     */
    public void enqueueRoleSetup(DeviceRole2 role) {
        if (role != DeviceRole2.PARTNER) {
            stageQueue.offer(new NvKeyWriteTask(this, 0));
        }
        if (role != DeviceRole2.AGENT) {
            stageQueue.offer(new NvKeyPartnerWriteTask(this));
        }
        startStageQueue();
    }

    public void enqueueRole(DeviceRole2 role) {
        stageQueue.offer(new MmiStageSetVaIndex(this, role.getId(), 0));
        startStageQueue();
    }

    /**
     * With flag, the partner-side stages come first: a query, a relay task sized by the data
     * length, then the partner NV write. The local stage task and NV write are always queued after
     * them. data must be non-null because its length is read.
     */
    public void enqueueCustomData(int key, boolean flag, byte[] data) {
        if (flag) {
            stageQueue.offer(new QueryCommand(this, 1));
            stageQueue.offer(
                    new MmiStageRelayTask(this, (short) data.length, 4));
            stageQueue.offer(new NvKeyPartnerWriteTask(this, key, data));
        }
        stageQueue.offer(new MmiStageTask(this, (short) data.length, 6));
        stageQueue.offer(new NvKeyWriteTask(this, key, data));
    }

    /**
     * If stopping the timer throws, destroy returns before touching the host or the listeners.
     * Otherwise it resets the name, removes both host listeners by TAG and clears the listener
     * set.
     */
    public void destroy() {
        logger.d(TAG, "destroy()");
        try {
            stopRspTimer();
        } catch (Exception e) {
            logger.e(e);
            return;
        }
        try {
            if (hostManager != null) {
                hostManager.setDeviceName("LorvevelMMI");
                hostManager.removeStateListener(TAG);
                hostManager.removeDataListener(TAG);
            }
            listenerMgr.clearListeners();
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public void sendCustomCommand(byte rspType, byte[] data) {
        logger.d(TAG, "function = sendCustomCommand, variable = data: "
                + ByteUtil.toHexString("", data) + "; rspType: "
                + ByteUtil.byteToHex(rspType));
        // The response type byte and the raw data are both handed to the CommonCommand stage.
        stageQueue.offer(new CommonCommand(this, data, rspType));
        startStageQueue();
    }

    /**
     * Runs when a response wait expires. It resets timeoutMs, drops the Timer under hostLock, and
     * then either lets the stage retry or clears the queue and ends the current stage.
     */
    public final class RspTimeoutTask extends TimerTask {
        @Override
        public void run() {
            logger.d(TAG, "RspTimeoutTask()");
            timeoutMs = RESP_TIME_OUT_DEFAULT;
            try {
                if (hostLock.tryLock()
                        || hostLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                    if (rspTimer != null) {
                        rspTimer.cancel();
                    }
                    rspTimer = null;
                    if (currentStage != null) {
                        String str = currentStage.getSimpleName();
                        logger.d(TAG, str + ": RspTimeoutTask");
                        // If the stage retries, it stays current and the queue is kept.
                        if (currentStage.doRetry()) {
                            return;
                        }
                        synchronized (MmiManager.this) {
                            if (stageQueue != null) {
                                stageQueue.clear();
                            }
                        }
                        // The stop flag is read before isDone clears the stage. With it or
                        // stopOnFail set, listeners get notifyStopped with the name; otherwise
                        // they get notifyResponseTimeout. In both cases the queue has already been
                        // emptied.
                        boolean stop = currentStage.isStopWhenFail();
                        currentStage.isDone();
                        currentStage = null;
                        hostManager.setDeviceName("LorvevelMMI");
                        if (stop || stopOnFail) {
                            logger.d(TAG, "doRetry() return false, stop");
                            logger.d(TAG, "gLorvevelMmiListenerMgr.onStopped()");
                            listenerMgr.notifyStopped(str);
                        } else {
                            logger.d(TAG,
                                    "gLorvevelMmiListenerMgr.onResponseTimeout()");
                            listenerMgr.notifyResponseTimeout();
                        }
                    } else {
                        currentStage = null;
                        hostManager.setDeviceName("LorvevelMMI");
                    }
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (hostLock.isHeldByCurrentThread()) {
                    hostLock.unlock();
                }
            }
        }
    }

}
