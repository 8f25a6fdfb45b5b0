/*
 * Runs firmware updates for one device or for an agent/partner pair by driving a queue of stage
 * objects over host links. A query, start or commit method fills stageQueue through
 * renewStageQueue, links stages for skipping, and startStageQueue starts the first one. Each
 * response then enters a HostDataListener under mainLock and is parsed by currentStage. The result
 * either ends the session, prunes the queue through regenStageQueue, or sends the next command.
 * Retry, response-timeout, long-packet, ping, reconnect and cancel-command timers run on their own
 * threads and touch the same fields, some of them under mainLock, respLock or longPacketLock.
 * Outcomes fan out to the FotaCallback, FotaAgentListener and StateListener lists.
 */
package fota;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import com.lorvevel.liblogger.LorvevelLogger;

import app.fota.state.StateListener;
import app.fota.tws.GetBatteryStep;
import app.fota.tws.GetVersionStep;
import app.fota.tws.TwsComparePartitionStep;
import app.fota.tws.TwsGetEraseStatusStep;
import app.fota.tws.TwsPingStep;
import app.fota3.CheckIntegrityStep;
import app.fota3.ComparePartitionStep;
import app.fota3.EraseFlashStep;
import app.fota3.FotaAgentStep;
import app.fota3.FotaWriteState;
import app.fota3.GetEraseStatusStep;
import app.fota3.WriteFlashStep;
import app.host.AbstractHost;
import app.host.HostDataListener;
import app.host.HostStateListener;
import app.host.TxScheduler;
import app.transport.Transport;
import bytes.ByteUtil;
import connection.ConnectionParams;
import device.DeviceRole2;
import config.DualFotaConfig;
import config.FotaFileInfo;
import lorvevel.linker.LorvevelLinker;
import mmi.flow.ProcessStage;
import mmi.flow.TwsStage;
import packet2.CommandPacket;
import packet2.PacketStatus;
import worker.CancelStep;
import worker.FotaStage;
import worker.FotaStep;
import worker.ConnectStep;
import worker.PrepareStep;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class FotaManager2 implements FotaHost {
    private final static String TAG = "LorvevelLeaFotaMgr";

    /**
     * Static, so every instance shares it. setRole writes it and CancelCmdTask puts it back to
     * AGENT. notifyProgress reports it as the role unless dualDeviceMode forces PARTNER.
     */
    public static DeviceRole2 currentRole = DeviceRole2.AGENT;
    /**
     * Block size that startSingleFotaFromPath hands to startSingleFotaExt, where it becomes
     * FotaStep.chunkSize; 0x80000 is 524288.
     */
    public static int defaultBufferSize = 0x80000;
    /**
     * While set, only packets with bit 0x10 of byte 0 (relay responses) are read.
     */
    public static boolean checkRelayFlag;

    /**
     * actionAfterStageNotCompleted arms retryTimer and isRunning arms respTimeoutTimer. Both run a
     * RetryTask, and stopRespTimers cancels both together under respLock. cancelCmdTimer holds the
     * pending delayed CancelCmdTask and is null when none is pending.
     */
    public Timer retryTimer;
    public Timer respTimeoutTimer;
    public Timer cancelCmdTimer;
    /**
     * Worker thread used in long-packet mode. resetState starts it and cancelTransfer stops it,
     * both under longPacketLock, so a new one always follows the stop of the old one.
     */
    public LongPacketTimer longPacketTimer;
    public String agentInfo;
    public String filePath;
    public Timer pingTimer;
    public PingTask pingTask;
    public PowerManager.WakeLock wakeLock;
    public Timer reconnectTimer;
    public ReconnectTask reconnectTask;
    public String agentFilePath;
    public String partnerFilePath;
    public FotaStage.SkipType skipType;
    public AbstractHost agentHost;
    public AbstractHost partnerHost;
    /**
     * Stages still to run after currentStage. renewStageQueue and regenStageQueue swap in a new
     * ConcurrentLinkedQueue, so code must read the field each time instead of keeping a reference.
     */
    public Queue<FotaStage> stageQueue;
    public FotaStage currentStage;
    public InputStream agentStream;
    public InputStream partnerStream;
    public int transmitInterval;
    public int packetLimit;
    public final LorvevelLogger logger = LorvevelLogger.getInstance();
    public final List<FotaCallback> fotaCallbacks = Collections.synchronizedList(new ArrayList<FotaCallback>());
    /**
     * All three hold 65535 until a state query response overwrites them. storeKeys sets the agent
     * and partner values; handleResponse sets the history value.
     */
    public int historyFotaState = 65535;
    public int agentFotaState = 65535;
    public int partnerFotaState = 65535;
    public boolean resetOnCancel = false;
    public FotaFileInfo singleFotaConfig = new FotaFileInfo();
    public DualFotaConfig dualFotaConfig = new DualFotaConfig();
    public boolean flashAllowed = true;
    /**
     * Both are stored and returned through setTimeout/getTimeout and setBlockSize/getBlockSize;
     * this class reads neither for its own logic.
     */
    public int retryLimit = 255;
    public int responseMask = 255;
    public byte agentId = -1;
    /**
     * Milliseconds before RetryTask fires when the current stage has no queued commands left but
     * is not completed.
     */
    public final int retryDelay = 9000;
    /**
     * Milliseconds LongPacketTimer waits, in 2 ms steps, before it sends the next queued command.
     * The same value is compared with the stage's response timeout to choose between retryAction
     * and a fresh response timer.
     */
    public final int longPacketWait = 3500;
    public boolean longPacketMode = false;
    /**
     * Limit on unanswered commands in long-packet mode. LongPacketTimer sends only when 1 minus
     * getWaitingRespCount is positive, that is, when no response is outstanding.
     */
    public final int maxPendingCmds = 1;
    /**
     * commitInProgress makes the host listeners treat a disconnect as an expected reboot and makes
     * RetryTask check commitCounter; sendErrorReport, storeKeys, RetryTask and the cancel paths
     * clear it. cancelRequested makes the packet handlers decline packets until a query,
     * file-start or commit entry point or CancelCmdTask clears it. needsReset decides whether the
     * host is reopened after a disconnect during a commit.
     */
    public boolean commitInProgress = false;
    public boolean cancelRequested = false;
    public boolean needsReset = false;
    /**
     * volatile because timer threads, the long-packet thread and host callbacks read and write it
     * without sharing one lock.
     */
    public volatile boolean fotaRunning = false;
    public boolean agentFotaStarted = false;
    public mmi.flow.FotaStage fotaState = mmi.flow.FotaStage.UNKNOWN;
    public boolean agentIsRight = false;
    /**
     * startSingleCommit and startTwsCommit increment it and this class does not reset it.
     * RetryTask fails the commit once it exceeds 3 while commitInProgress is set.
     */
    public int commitCounter = 0;
    /**
     * A negative value removes every GetBatteryStep from the query and commit queues. The commit
     * methods overwrite it with their argument.
     */
    public int batteryThreshold = 50;
    /** The start mode (protocol version) and whether an adaptive update was allowed, as the control set them. */
    public int protocolVersion;
    public boolean isAdaptive;
    /**
     * mainLock serialises packet dispatch with the ping, reconnect-check and start-from-path
     * methods. respLock guards the two response timers, host switching and the query starts.
     * longPacketLock guards longPacketTimer. Each is taken with tryLock and then a timed tryLock,
     * and each finally unlocks only if the current thread holds the lock, so a timed-out wait just
     * skips the guarded work.
     */
    public final ReentrantLock mainLock = new ReentrantLock();
    public final ReentrantLock respLock = new ReentrantLock();
    public final ReentrantLock longPacketLock = new ReentrantLock();
    public boolean fotaError = false;
    public int fotaMode = 1;
    public int agentReconnectCount = 0;
    /**
     * When true, the single-device flow turns on relay filtering and leaves out PrepareStep,
     * PingTask pings through agentHost, and notifyProgress reports PARTNER as the role.
     */
    public boolean dualDeviceMode = false;
    /**
     * These four are only stored here. This class itself registers partnerPacketHandler on
     * partnerHost, and it does so when partnerListener sees a connection.
     */
    public final HostStateListener agentListener;
    public final HostStateListener partnerListener;
    public final HostDataListener agentPacketHandler;
    public final HostDataListener partnerPacketHandler;
    public final Context appContext;
    public LorvevelLinker transportFactory;
    /**
     * listeners (FotaAgentListener) get status, queried-state, battery, address, interval and
     * error-message events. stateObservers get ProcessStage changes. fotaCallbacks, a synchronized
     * list, get progress, failure, reboot and completion events.
     */
    public LinkedList<FotaAgentListener> listeners;
    public final ConnectionParams deviceConfig;
    public AbstractHost currentHost;
    public LinkedList<FotaAgentListener> listenerQueue;
    public LinkedList<StateListener> stateObservers;

    /**
     * Only the single-host pair of listeners is registered, on the host that transportFactory
     * returns for deviceConfig.address. When that lookup returns null nothing is registered and
     * currentHost stays null, so later uses of currentHost need a host to be set first.
     */
    public FotaManager2(LorvevelLinker transportFactory, ConnectionParams deviceConfig) {
        TwsStage roleSwitchStage = TwsStage.RoleSwitch;
        // Dispatch for the single-host link. It differs from agentPacketHandler in two places: it
        // checks for an RHO notice first, and a stopped stage ends through cancelFota instead of a
        // CancelCmdTask scheduled directly.
        HostDataListener singleHostPacketHandler = new HostDataListener() {
            @Override
            public boolean onHostPacketReceived(byte[] data) {
                try {
                    // If mainLock cannot be taken within 5 s, the packet is dropped but reported
                    // handled (true). Any exception during dispatch is logged and also returns
                    // true, including one from a packet too short for the byte indexes read below.
                    if (!mainLock.tryLock() && !mainLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                        return true;
                    }
                    // While a cancel is pending, every packet is declined and commitInProgress is
                    // cleared, so a disconnect during cancellation is not treated as a commit
                    // reboot.
                    if (cancelRequested) {
                        commitInProgress = false;
                        return false;
                    }
                    // Bytes 4 and 5 form the id, with byte 5 as the high byte; storeKeys pairs
                    // bytesToU16(b[1], b[0]) with (b[1] << 8) | b[0] in the same way. Example:
                    // data[4] = 0x03 and data[5] = 0x1C give 0x1C03, the id handleDeviceCancel
                    // looks for. Byte 1 is the type.
                    final int race_id = ByteUtil.bytesToU16(data[5], data[4]);
                    final byte race_type = data[1];

                    // An RHO notice here ends the session. It reports UNEXPECTED_RHO, drops any
                    // cancel timer already scheduled, and then calls cancelFota, which schedules a
                    // fresh CancelCmdTask. The check runs before relay filtering, so it applies
                    // even while checkRelayFlag is set.
                    if (isRhoDone(FotaManager2.this, race_id, data, race_type)) {
                        logger.d(TAG, "state = RHO Done");
                        stopRespTimers();
                        cancelTransfer();
                        logger.e(TAG, "error = unexpected RHO; stop FOTA!");
                        commitInProgress = false;
                        setErrorMessage("unexpected RHO");
                        reportStatus(FotaResult.UNEXPECTED_RHO);
                        if (cancelCmdTimer != null) {
                            cancelCmdTimer.cancel();
                            cancelCmdTimer = null;
                            logger.d(TAG, "state = cancel mTimerSendCancelCmd");
                        }
                        setErrorMessage("Stopped unfinished FOTA stages");
                        currentHost.setDeviceName("LorvevelFOTA");
                        cancelFota(resetOnCancel);
                        return false;
                    }

                    // only packets carrying the relay flag are handled in relay mode
                    if (checkRelayFlag && (data[0] & 0x10) != 16) {
                        return false;
                    }

                    // handleDeviceCancel has already acknowledged the device, stopped the stage
                    // and emptied the queue. Here the manager only blocks later packets through
                    // cancelRequested and stops its timers; no CancelCmdTask is scheduled on this
                    // path.
                    if (handleDeviceCancel(FotaManager2.this, race_id, data, race_type)) {
                        cancelRequested = true;
                        commitInProgress = false;
                        stopRespTimers();
                        cancelTransfer();
                        currentHost.setDeviceName("LorvevelFOTA");
                        return true;
                    }

                    // With no active stage, the packet is declined and nothing changes.
                    if (currentStage == null) {
                        logger.d(TAG, "state = mCurrentStage is null");
                        return false;
                    }

                    // A packet the stage does not expect is declined. An expected packet that
                    // parseResponse rejects is logged as a likely duplicate and reported handled,
                    // without advancing the stage.
                    if (!currentStage.isExpectedResponse(race_id, race_type)) {
                        return false;
                    }else {
                        if (!currentStage.parseResponse(race_id, race_type, data)) {
                            logger.d(TAG, "state = may receive duplicate response; just skip it");
                            return true;
                        }
                    }

                    // A stage that reports itself stopped still receives its reply. The handler
                    // then tears down the timers and the long-packet thread and calls cancelFota
                    // with the stored resetOnCancel flag; the cancel command goes out 2 s later.
                    if (currentStage.isStopped()) {
                        logger.d(TAG, "state = " + currentStage.getClass().getSimpleName() + " isStopped");
                        stopRespTimers();
                        cancelTransfer();
                        if (cancelCmdTimer != null) {
                            cancelCmdTimer.cancel();
                            cancelCmdTimer = null;
                            logger.d(TAG, "state = cancel mTimerSendCancelCmd");
                        }
                        setErrorMessage("Stopped unfinished FOTA stages");
                        currentHost.setDeviceName("LorvevelFOTA");
                        cancelFota(resetOnCancel);
                        return true;
                    }
                    // A parsed, expected response ends the wait, so both response timers stop
                    // before the stage's error and completion state is checked.
                    stopRespTimers();
                    currentStage.isRespStatusSuccess();

                    // On a stage error the queue is emptied but currentStage stays set.
                    // sendErrorReport informs the device with reason byte 1, the failure goes out
                    // through reportStatus, and no CancelCmdTask follows.
                    if (currentStage.isErrorOccurred()) {
                        logger.d(TAG, "state = mCurrentStage isErrorOccurred");
                        cancelTransfer();
                        currentStage.stop();
                        setErrorMessage(currentStage.getErrorCode().toString());
                        reportStatus(currentStage.getErrorCode());
                        currentHost.setDeviceName("LorvevelFOTA");
                        sendErrorReport((byte)0x01);
                        stageQueue.clear();
                        return true;
                    }

                    // Progress is reported after every accepted response, not only at completion.
                    // notifyProgress ignores stages it has no range for.
                    int taskCurrentCount = currentStage.getCompletedTaskCount();
                    int taskTotalCount = currentStage.getTotalTaskCount();
                    notifyProgress(currentRole, currentStage, taskCurrentCount, taskTotalCount);

                    // On completion, the stage's skip type may prune the remaining queue before
                    // the next stage is polled and started. An empty queue means the session is
                    // finished: listeners get onStagesCompleted and fotaRunning is cleared.
                    if (currentStage.isCompleted()) {
                        logger.d(TAG, "state = Completed: " + currentStage.getClass().getSimpleName());
                        cancelTransfer();
                        String finishedStageName = currentStage.getClass().getSimpleName();
                        FotaStage.SkipType skipType = currentStage.getSkipType();
                        logger.d(TAG, "variable = skipType: " + skipType.toString());
                        LinkedList<FotaStep> skipStageList = null;
                        if (skipType != FotaStage.SkipType.None) {
                            skipStageList = currentStage.getSkipStages(skipType);
                        }
                        // Only All_stages without a skip list behaves differently: it reports
                        // INTERRUPTED to fotaCallbacks, yet the code below still polls and starts
                        // whatever stages remain. For the other listed types, regenStageQueue
                        // itself keeps the queue when no list exists. Example:
                        // ComparePartitionStep reporting Erase_stages removes the 0x200 state
                        // write and the erase from the single-device queue.
                        switch (skipType) {
                            case All_stages:
                                if (skipStageList == null) {//skip the other stages
                                    notifyInterrupted();
                                } else {
                                    stageQueue = regenStageQueue(skipType);
                                }
                                break;
                            case Compare_stages:
                            case Erase_stages:
                            case Program_stages:
                            case CompareErase_stages:
                            case Client_Erase_stages:
                            case WritePartnerStateCheckIntegrity_stages:
                                stageQueue = regenStageQueue(skipType);
                                break;
                            case Sinlge_StateUpdate_stages:
                                if (skipStageList != null) {
                                    stageQueue = regenStageQueue(skipType);
                                }
                                break;
                            default:
                                break;
                        }
                        currentStage = stageQueue.poll();
                        if (currentStage != null) {
                            notifyStatus("Started: " + currentStage.getClass().getSimpleName());
                            currentStage.start();
                        } else {//no more stages
                            notifyCompleted(FotaManager2.this, "Completed:" + finishedStageName);
                            fotaRunning = false;
                        }
                        currentHost.setDeviceName("LorvevelFOTA");
                        return true;
                    }
                    //not finished yet
                    actionAfterStageNotCompleted(FotaManager2.this, race_type);
                    return true;
                } catch (Exception e) {
                    logger.e(e);
                    return true;
                } finally {
                    if (mainLock.isHeldByCurrentThread()) {
                        mainLock.unlock();
                    }
                }
            }

            // When the host's transmit scheduler reports a timeout, long-packet mode restarts
            // LongPacketTimer and the other modes arm the response timer with the stage's timeout.
            // With no stage, nothing happens.
            @Override
            public void onHostScheduleTimeout(TxScheduler.TxData txData) {
                if (currentStage != null) {
                    if (longPacketMode) {
                        resetState();
                    } else {
                        isRunning();
                    }
                }
            }
        };

        HostStateListener singleHostListener = new HostStateListener() {
            // The host is switched to H4 framing and initialised. onHostInitialized follows: it
            // increments agentReconnectCount and schedules ReconnectTask for 3 s later.
            @Override
            public void onHostConnected() {
                logger.d(TAG, "function = onHostConnected()");
                currentHost.setMode(Transport.Protocol.H4);
                currentHost.init();
            }

            // A disconnect stops the ping timer (which also stops the current stage), both
            // response timers and the long-packet thread, and discards the queue. During a commit
            // it counts as the expected reboot: callbacks get onDeviceRebooted, then the host is
            // reopened if needsReset is set, and otherwise the run ends. Outside a commit, a
            // running session fails with ABNORMALLY_DISCONNECTED and relay filtering is switched
            // off.
            @Override
            public void onHostDisconnected() {
                logger.d(TAG, "function = onHostDisconnected()");
                stopPingTimer();
                stopRespTimers();
                cancelTransfer();
                if (stageQueue != null) {
                    logger.d(TAG, "state = clear mStagesQueue");
                    stageQueue.clear();
                    currentStage = null;
                }
                logger.d(TAG, "variable = mIsDoingRoleSwitch: false");
                logger.d(TAG, "variable = mIsDoingCommit: " + commitInProgress);
                logger.d(TAG, "variable = mAgentReconnectCount: " + agentReconnectCount);
                if (commitInProgress) {
                    notifyStateObservers(ProcessStage.AgentDisconnect);
                    for (FotaCallback fota_listener : fotaCallbacks) {
                        if (fota_listener != null) {
                            fota_listener.onDeviceRebooted();
                        }
                    }
                    if (needsReset) {
                        currentHost.reopen();
                    } else {
                        fotaRunning = false;
                    }
                } else if (fotaRunning) {
                    fotaRunning = false;
                    checkRelayFlag = false;
                    notifyError(FotaResult.ABNORMALLY_DISCONNECTED);
                }
            }

            @Override
            public void onHostInitialized() {
                logger.d(TAG, "function = onHostInitialized()");
                logger.d(TAG, "variable = mAgentReconnectCount: " + agentReconnectCount);
                agentReconnectCount++;
                startAgentReconnectCheck();
            }

            @Override
            public void onHostWaitingConnectable() {
            }

            // A host error clears the run flag and is forwarded only as an error message; no
            // failure callback is raised here.
            @Override
            public void onHostError(int errorCode) {
                logger.d(TAG, "function = onHostError(" + errorCode + ")");
                fotaRunning = false;
                setErrorMessage("Connection Error: " + errorCode);
            }
        };

        // Handles events the same way as the single-host listener, with two differences:
        // AgentDisconnect is announced on every disconnect, not only during a commit, and a host
        // error leaves fotaRunning unchanged.
        agentListener = new HostStateListener() {
            @Override
            public void onHostConnected() {
                logger.d(TAG, "function = Agent onHostConnected()");
                agentHost.setMode(Transport.Protocol.H4);
                agentHost.init();
            }

            @Override
            public void onHostDisconnected() {
                logger.d(TAG, "function = Agent onHostDisconnected()");
                notifyStateObservers(ProcessStage.AgentDisconnect);
                logger.d(TAG, "function = handleHostDisconnectedEvent()");
                stopPingTimer();
                stopRespTimers();
                cancelTransfer();
                if (stageQueue != null) {
                    logger.d(TAG, "state = clear mStagesQueue");
                    stageQueue.clear();
                    currentStage = null;
                }
                logger.d(TAG, "variable = mIsDoingRoleSwitch: false");
                logger.d(TAG, "variable = mIsDoingCommit: " + commitInProgress);
                logger.d(TAG, "variable = mAgentReconnectCount: " + agentReconnectCount);
                if (commitInProgress) {
                    for (FotaCallback fota_listener : fotaCallbacks) {
                        if (fota_listener != null) {
                            fota_listener.onDeviceRebooted();
                        }
                    }
                    if (needsReset) {
                        currentHost.reopen();
                    } else {
                        fotaRunning = false;
                    }
                } else if (fotaRunning) {
                    fotaRunning = false;
                    checkRelayFlag = false;
                    notifyError(FotaResult.ABNORMALLY_DISCONNECTED);
                }
            }

            @Override
            public void onHostInitialized() {
                logger.d(TAG, "function = Agent onHostInitialized()");
                logger.d(TAG, "variable = mAgentReconnectCount: " + agentReconnectCount);
                agentReconnectCount++;
                startAgentReconnectCheck();
            }

            @Override
            public void onHostWaitingConnectable() {
                logger.e(TAG, "function = Agent onHostWaitingConnectable");
            }

            @Override
            public void onHostError(int errorCode) {
                logger.d(TAG, "function = Agent onHostError(" + errorCode + ")");
                setErrorMessage("Connection Error: " + errorCode);
            }
        };

        // On connect, the partner data handler is attached. Initialisation starts the ping timer,
        // which also sets fotaRunning and takes a wake lock. A partner disconnect only notifies
        // observers; timers and the queue keep running.
        partnerListener = new HostStateListener() {
            @Override
            public void onHostConnected() {
                logger.e(TAG, "function = Partner onHostConnected");
                partnerHost.setMode(Transport.Protocol.H4);
                partnerHost.init();
                partnerHost.addDataListener(TAG, FotaManager2.this.partnerPacketHandler);
            }

            @Override
            public void onHostDisconnected() {
                logger.e(TAG, "function = Partner onHostDisconnected");
                notifyStateObservers(ProcessStage.PartnerDisconnect);
            }

            @Override
            public void onHostInitialized() {
                logger.e(TAG, "function = Partner onHostInitialized");
                startPingTimer();
                notifyStateObservers(ProcessStage.PartnerConnect);
                logger.d(TAG, "state = continue FOTA");
            }

            @Override
            public void onHostWaitingConnectable() {
                logger.e(TAG, "function = Partner onHostWaitingConnectable");
            }

            @Override
            public void onHostError(int errorCode) {
                logger.e(TAG, "function = Partner onHostError: " + errorCode);
            }
        };

        // Dispatch for the agent link. Unlike the single-host handler, it has no RHO check and
        // does not stop the long-packet thread on a device cancel. A stopped stage schedules
        // CancelCmdTask itself instead of going through cancelFota, so the stage and queue are not
        // stopped a second time.
        agentPacketHandler = new HostDataListener() {
            @Override
            public boolean onHostPacketReceived(byte[] data) {
                try {
                    if (!mainLock.tryLock() && !mainLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                        return true;
                    }
                    if (cancelRequested) {
                        commitInProgress = false;
                        return false;
                    }
                    final int race_id = ByteUtil.bytesToU16(data[5], data[4]);
                    final byte race_type = data[1];

                    // Example: byte 0 = 0x15 gives 0x15 & 0x10 = 0x10 = 16, so the packet is
                    // processed; 0x05 gives 0 and is declined. With checkRelayFlag off, every
                    // packet passes this check.
                    if (checkRelayFlag && (data[0] & 0x10) != 16) {
                        return false;
                    }

                    if (handleDeviceCancel(FotaManager2.this, race_id, data, race_type)) {
                        cancelRequested = true;
                        commitInProgress = false;
                        stopRespTimers();
                        currentHost.setDeviceName("LorvevelFOTA");
                        return true;
                    }

                    if (currentStage == null) {
                        logger.d(TAG, "state = mCurrentStage is null");
                        return false;
                    }

                    if (!currentStage.isExpectedResponse(race_id, race_type)) {
                        return false;
                    }else {
                        if (!currentStage.parseResponse(race_id, race_type, data)) {
                            logger.d(TAG, "state = may receive duplicate response; just skip it");
                            return true;
                        }
                    }

                    if (currentStage.isStopped()) {
                        logger.d(TAG, "state = " + currentStage.getClass().getSimpleName() + " isStopped");
                        stopRespTimers();
                        cancelTransfer();
                        if (cancelCmdTimer != null) {
                            cancelCmdTimer.cancel();
                            cancelCmdTimer = null;
                            logger.d(TAG, "state = cancel mTimerSendCancelCmd");
                        }
                        setErrorMessage("Stopped unfinished FOTA stages");
                        currentHost.setDeviceName("LorvevelFOTA");
                        logger.d(TAG, "state = mTimerSendCancelCmd delay 2000ms");
                        // Any earlier cancel timer was cancelled just above, so only this 2 s
                        // CancelCmdTask is left pending.
                        cancelCmdTimer = new Timer();
                        cancelCmdTimer.schedule(new CancelCmdTask(), 2000);
                        return true;
                    }
                    stopRespTimers();

                    if (currentStage.isErrorOccurred()) {
                        logger.d(TAG, "state = mCurrentStage isErrorOccurred");
                        cancelTransfer();
                        currentStage.stop();
                        setErrorMessage(currentStage.getErrorCode().toString());
                        reportStatus(currentStage.getErrorCode());
                        currentHost.setDeviceName("LorvevelFOTA");
                        sendErrorReport((byte)0x01);
                        stageQueue.clear();
                        return true;
                    }

                    int taskCurrentCount = currentStage.getCompletedTaskCount();
                    int taskTotalCount = currentStage.getTotalTaskCount();
                    notifyProgress(currentRole, currentStage, taskCurrentCount, taskTotalCount);

                    if (currentStage.isCompleted()) {
                        logger.d(TAG, "state = Completed: " + currentStage.getClass().getSimpleName());
                        cancelTransfer();
                        String finishedStageName = currentStage.getClass().getSimpleName();
                        FotaStage.SkipType skipType = currentStage.getSkipType();
                        logger.d(TAG, "variable = skipType: " + skipType.toString());
                        LinkedList<FotaStep> skipStageList = null;
                        if (skipType != FotaStage.SkipType.None) {
                            skipStageList = currentStage.getSkipStages(skipType);
                        }
                        switch (skipType) {
                            case All_stages:
                                if (skipStageList == null) {//skip the other stages
                                    notifyInterrupted();
                                } else {
                                    stageQueue = regenStageQueue(skipType);
                                }
                                break;
                            case Compare_stages:
                            case Erase_stages:
                            case Program_stages:
                            case CompareErase_stages:
                            case Client_Erase_stages:
                            case WritePartnerStateCheckIntegrity_stages:
                                stageQueue = regenStageQueue(skipType);
                                break;
                            case Sinlge_StateUpdate_stages:
                                if (skipStageList != null) {
                                    stageQueue = regenStageQueue(skipType);
                                }
                                break;
                            default:
                                break;
                        }
                        currentStage = stageQueue.poll();
                        if (currentStage != null) {
                            notifyStatus("Started: " + currentStage.getClass().getSimpleName());
                            currentStage.start();
                        } else {//no more stages
                            notifyCompleted(FotaManager2.this, "Completed:" + finishedStageName);
                            fotaRunning = false;
                        }
                        currentHost.setDeviceName("LorvevelFOTA");
                        return true;
                    }
                    //not finished yet
                    actionAfterStageNotCompleted(FotaManager2.this, race_type);
                    return true;
                } catch (Exception e) {
                    logger.e(e);
                    return true;
                } finally {
                    if (mainLock.isHeldByCurrentThread()) {
                        mainLock.unlock();
                    }
                }
            }

            @Override
            public void onHostScheduleTimeout(TxScheduler.TxData txData) {
                if (currentStage != null) {
                    if (longPacketMode) {
                        resetState();
                    } else {
                        isRunning();
                    }
                }
            }
        };

        // Dispatch for the partner link. A stopped stage here only stops the timers and the
        // long-packet thread; this handler schedules no cancel command.
        this.partnerPacketHandler = new HostDataListener() {
            @Override
            public boolean onHostPacketReceived(byte[] data) {
                try {
                    if (!mainLock.tryLock() && !mainLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                        return true;
                    }
                    if (cancelRequested) {
                        commitInProgress = false;
                        return false;
                    }

                    final int race_id = ByteUtil.bytesToU16(data[5], data[4]);
                    final byte race_type = data[1];
                    if (checkRelayFlag && (data[0] & 0x10) != 16) {
                        return false;
                    }

                    if (handleDeviceCancel(FotaManager2.this, race_id, data, race_type)) {
                        cancelRequested = true;
                        commitInProgress = false;
                        stopRespTimers();
                        cancelTransfer();
                        currentHost.setDeviceName("LorvevelFOTA");
                        return true;
                    }

                    if (currentStage == null) {
                        logger.d(TAG, "state = mCurrentStage is null");
                        return false;
                    }

                    if (!currentStage.isExpectedResponse(race_id, race_type)) {
                        return false;
                    }else {
                        if (!currentStage.parseResponse(race_id, race_type, data)) {
                            logger.d(TAG, "state = may receive duplicate response; just skip it");
                            return true;
                        }
                    }
                    if (currentStage.isStopped()) {
                        logger.d(TAG, "state = " + currentStage.getClass().getSimpleName() + " isStopped");
                        stopRespTimers();
                        cancelTransfer();

                        setErrorMessage("Stopped unfinished FOTA stages");
                        currentHost.setDeviceName("LorvevelFOTA");
                        return true;
                    }

                    stopRespTimers();

                    if (currentStage.isErrorOccurred()) {
                        logger.d(TAG, "state = mCurrentStage isErrorOccurred");
                        cancelTransfer();
                        currentStage.stop();
                        setErrorMessage(currentStage.getErrorCode().toString());
                        reportStatus(currentStage.getErrorCode());
                        currentHost.setDeviceName("LorvevelFOTA");
                        sendErrorReport((byte)0x01);
                        stageQueue.clear();
                        return true;
                    }

                    int taskCurrentCount = currentStage.getCompletedTaskCount();
                    int taskTotalCount = currentStage.getTotalTaskCount();
                    notifyProgress(currentRole, currentStage, taskCurrentCount, taskTotalCount);

                    if (currentStage.isCompleted()) {
                        logger.d(TAG, "state = Completed: " + currentStage.getClass().getSimpleName());
                        cancelTransfer();
                        String finishedStageName = currentStage.getClass().getSimpleName();
                        FotaStage.SkipType skipType = currentStage.getSkipType();
                        logger.d(TAG, "variable = skipType: " + skipType.toString());
                        LinkedList<FotaStep> skipStageList = null;
                        if (skipType != FotaStage.SkipType.None) {
                            skipStageList = currentStage.getSkipStages(skipType);
                        }
                        switch (skipType) {
                            case All_stages:
                                if (skipStageList == null) {//skip the other stages
                                    notifyInterrupted();
                                } else {
                                    stageQueue = regenStageQueue(skipType);
                                }
                                break;
                            case Compare_stages:
                            case Erase_stages:
                            case Program_stages:
                            case CompareErase_stages:
                            case Client_Erase_stages:
                            case WritePartnerStateCheckIntegrity_stages:
                                stageQueue = regenStageQueue(skipType);
                                break;
                            case Sinlge_StateUpdate_stages:
                                if (skipStageList != null) {
                                    stageQueue = regenStageQueue(skipType);
                                }
                                break;
                            default:
                                break;
                        }
                        currentStage = stageQueue.poll();
                        if (currentStage != null) {
                            notifyStatus("Started: " + currentStage.getClass().getSimpleName());
                            currentStage.start();
                        } else {//no more stages
                            notifyCompleted(FotaManager2.this, "Completed:" + finishedStageName);
                            fotaRunning = false;
                        }
                        currentHost.setDeviceName("LorvevelFOTA");
                        return true;
                    }
                    //not finished yet
                    actionAfterStageNotCompleted(FotaManager2.this, race_type);
                    return true;
                } catch (Exception e) {
                    logger.e(e);
                    return true;
                } finally {
                    if (mainLock.isHeldByCurrentThread()) {
                        mainLock.unlock();
                    }
                }
            }

            @Override
            public void onHostScheduleTimeout(TxScheduler.TxData txData) {
                if (currentStage != null) {
                    if (longPacketMode) {
                        resetState();
                    } else {
                        isRunning();
                    }
                }
            }
        };

        // The Android context comes from transportFactory. The host lookup by deviceConfig.address
        // decides whether the single-host listeners get registered.
        this.appContext = transportFactory.context;
        this.transportFactory = transportFactory;
        this.listeners = new LinkedList<>();
        this.transportFactory = transportFactory;
        this.deviceConfig = deviceConfig;
        currentHost = transportFactory.getHost(deviceConfig.address);
        if (currentHost != null) {
            currentHost.addStateListener(TAG, singleHostListener);
            currentHost.addDataListener(TAG, singleHostPacketHandler);
        }

        listenerQueue = new LinkedList<>();
        stateObservers = new LinkedList<>();
    }

    /**
     * Checks for type 0x5A with id 0x0900 first. Bytes 6 and 7 then form a 16-bit module (byte 7
     * high) that must equal 20, and byte 8 must be zero. Only then are onRhoCompleted callbacks
     * raised and true returned. A non-zero result or another module returns false, and the packet
     * continues through normal dispatch. Byte 9 is only logged.
     */
    public static boolean isRhoDone(FotaManager2 manager, int raceId, byte[] packet, int raceType) {
        if (raceType == 0x5A && raceId == 0x0900) {
            short module = ByteUtil.bytesToShort(packet[7], packet[6]);
            LorvevelLogger logger = manager.logger;
            if (module != 20) {
                logger.d(TAG, "state = module is not 20");
            } else {
                byte result = packet[8];
                byte agentChannel = packet[9];
                logger.d(TAG, "notify = RhoDone"
                        + ", race_id = 0x" + String.format("%04X", raceId & 0xFFFF)
                        + ", race_type = 0x" + ByteUtil.byteToHex((byte) raceType)
                        + ", variable = result: " + ByteUtil.byteToHex(result)
                        + "; agentChannel: " + ByteUtil.byteToHex(agentChannel));
                if (result == 0) {
                    for (FotaCallback fota_listener : manager.fotaCallbacks) {
                        if (fota_listener != null) {
                            fota_listener.onRhoCompleted();
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles a device cancel: type 0x5A, id 0x1C03, with sender, recipient and reason in bytes 6
     * to 8. It writes an acknowledgement (type 0x5B, payload 0), stops the stage, empties the
     * queue, and writes a type 0x5D packet echoing the three bytes. Reasons 0 to 4 map to their
     * own cancel results and any other value maps to the unknown-reason result. Example: reason 2
     * reaches notifyError as Device_Cancelled_FOTA_TIMEOUT, and observers then get Finish.
     */
    public static boolean handleDeviceCancel(FotaManager2 manager, int raceId, byte[] packet, int raceType) {
        boolean handled = false;
        if (raceType == 0x5A && raceId == 0x1C03) {
            byte sender = packet[6];
            byte recipient = packet[7];
            byte reason = packet[8];
            String detail = String.format("sender:%02X; recipient:%02X; reason:%02X",
                    sender, recipient, reason);
            manager.logger.d(TAG, "notify = Device Cancel FOTA"
                    + ", race_id = 0x" + String.format("%04X", raceId & 0xFFFF)
                    + ", race_type = 0x" + ByteUtil.byteToHex((byte) raceType)
                    + ", variable = " + detail);
            manager.setErrorMessage(detail);

            CommandPacket ackRelayMsg = new CommandPacket((byte) 0x5B, 0x1C03, new byte[]{0x00});
            manager.currentHost.writePacket(ackRelayMsg.getRaw((byte) 0));

            FotaStage stage = manager.currentStage;
            if (stage != null) {
                stage.stop();
            }
            manager.stageQueue.clear();

            CommandPacket notifyCancelFotaMsg = new CommandPacket((byte) 0x5D, 0x1C03, new byte[]{sender, recipient, reason});
            manager.currentHost.writePacket(notifyCancelFotaMsg.getRaw((byte) 0));
            switch (reason) {
                case 0:
                    manager.reportStatus(FotaResult.DEVICE_CANCELLED);
                    break;
                case 1:
                    manager.reportStatus(FotaResult.Device_Cancelled_FOTA_FAIL);
                    break;
                case 2:
                    manager.reportStatus(FotaResult.Device_Cancelled_FOTA_TIMEOUT);
                    break;
                case 3:
                    manager.reportStatus(FotaResult.Device_Cancelled_PartnerLoss);
                    break;
                case 4:
                    manager.reportStatus(FotaResult.Device_Cancelled_FOTA_NOT_ALLOWED);
                    break;
                default:
                    manager.reportStatus(FotaResult.FotaCanceled_ByDevice_UnKnownReason);
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Completion goes to the FotaAgentListener entries, not to fotaCallbacks; the stage name is
     * only logged.
     */
    public static void notifyCompleted(FotaManager2 manager, String finishedStageName) {
        manager.logger.d(TAG, "function = notifyAppListenerCompleted(" + finishedStageName + ")");
        for (FotaAgentListener fota_listener : manager.listeners) {
            if (fota_listener != null) {
                fota_listener.onStagesCompleted();
            }
        }
    }

    /**
     * Decides what follows an accepted response when the stage is not done. If the stage has no
     * queued commands, a RetryTask is scheduled 9000 ms out, unless a later response stops it
     * first. In long-packet mode, the LongPacketTimer is stopped and the next command sent only
     * when no response is outstanding. In normal mode, the next command goes out only when the
     * reply's type equals the stage's response type, so other accepted types send nothing.
     */
    public static void actionAfterStageNotCompleted(FotaManager2 manager, int respType) {
        LorvevelLogger logger = manager.logger;
        logger.d(TAG, "function = actionAfterStageNotCompleted(" + respType + ")");
        if (manager.currentStage.isCmdQueueEmpty()) {
            logger.d(TAG, "state = mCurrentStage isCmdQueueEmpty");
            manager.retryTimer = new Timer();
            manager.retryTimer.schedule(manager.new RetryTask(), manager.retryDelay);
        } else if (manager.longPacketMode) {
            logger.d(TAG, "state = LongPacketMode");
            if (manager.currentStage.getWaitingRespCount() == 0) {
                manager.cancelTransfer();
                logger.d(TAG, "state = send next LongPacket cmd");
                manager.currentStage.pollCmdQueue();
            } else {
                logger.d(TAG, "state = WaitingRespCount= " + manager.currentStage.getWaitingRespCount());
            }
        } else if (respType == manager.currentStage.getRespType()) {
            logger.d(TAG, "state = send next cmd");
            manager.currentStage.pollCmdQueue();
        }
    }

    /**
     * Does nothing when disconnected or when no stage is active. A CancelStep reaching here ends
     * as USER_CANCELED. Exhausted retries end as CMD_RETRY_FAIL with reason 2 sent to the device.
     * Any other stage resends its commands.
     */
    public static void retryAction(FotaManager2 manager) {
        manager.logger.d(TAG, "function = retryAction()");
        // Reached from RetryTask and, after a 1 s delay on the main looper, from LongPacketTimer.
        // Both run off the packet thread and do not take mainLock.
        if (!manager.currentHost.isConnected()) {
            manager.logger.d(TAG, "state = device is disconnected");
            return;
        }
        FotaStage stage = manager.currentStage;
        if (stage == null) {
            manager.logger.d(TAG, "state = mCurrentStage is null");
            return;
        }
        try {
            if (stage instanceof CancelStep) {
                manager.setErrorMessage("FOTA Cancelled by User");
                manager.reportStatus(FotaResult.USER_CANCELED);
                manager.currentHost.setDeviceName("LorvevelFOTA");
                manager.fotaRunning = false;
            } else if (stage.isRetryUpToLimit()) {
                manager.setErrorMessage(manager.currentStage.getClass().getSimpleName() + " retry failed");
                manager.reportStatus(FotaResult.CMD_RETRY_FAIL);
                manager.sendErrorReport((byte)0x02);
                manager.currentHost.setDeviceName("LorvevelFOTA");
                manager.fotaRunning = false;
            } else {
                manager.currentHost.setDeviceName("LorvevelFOTA");
                manager.currentStage.prePoolCmdQueue();
            }
        } catch (Exception e) {
            manager.logger.e(e);
        }
    }

    @Override
    public final byte getCommandId() {
        return agentId;
    }

    @Override
    public final void setProgress(int packetLimit) {
        this.packetLimit = packetLimit;
    }

    @Override
    public final void reportStatus(FotaResult b) {
        logger.d(TAG, "function = notifyErrorCode");
        notifyError(b);
    }

    /**
     * Each side's state is two bytes, low byte first: agentState {0x11, 0x03} gives (0x03 << 8) |
     * 0x11 = 0x311. If both sides are 0x311, the method reports partner progress 100 and transfer
     * completion. If the agent is 0x311 and agentFotaStarted is set, it resumes as AgentFota. If
     * the agent is not 0x311 and a commit is running, both at 0x101 report onCompleted and
     * anything else COMMIT_FAIL, then Finish. Every other case, including agent 0x311 without
     * agentFotaStarted, ends in AgentQuery.
     */
    @Override
    public final void storeKeys(byte[] agentState, byte[] partnerState) {
        String agentStateText = ByteUtil.toHexString("", agentState);
        logger.d(TAG, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE agent state: " + agentStateText);
        byte agentNode = DeviceRole2.AGENT.getId();
        notifyQueriedState(agentStateText, ByteUtil.bytesToU16(agentState[1], agentState[0]), agentNode);
        String partnerStateText = ByteUtil.toHexString("", partnerState);
        logger.d(TAG, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE partner state: " + partnerStateText);
        byte partnerNode = DeviceRole2.PARTNER.getId();
        notifyQueriedState(partnerStateText, ByteUtil.bytesToU16(partnerState[1], partnerState[0]), partnerNode);

        agentFotaState = (agentState[1] & 0xFF) << 8 | (agentState[0] & 0xFF);
        partnerFotaState = (partnerState[0] & 0xFF) | (partnerState[1] & 0xFF) << 8;
        logger.d(TAG, "function = handleTwsQueriedStates()");
        logger.d(TAG, "state = mAgentFotaState: " + agentFotaState);
        logger.d(TAG, "state = mPartnerFotaState: " + partnerFotaState);
        logger.d(TAG, "state = mIsAgentFotaStarted: " + agentFotaStarted);
        logger.d(TAG, "state = mIsDoingCommit: " + commitInProgress);
        // Both flags are cleared before any branch, so only the resume branch sets fotaRunning
        // again.
        fotaRunning = false;
        needsReset = false;
        if (agentFotaState == 0x311) {
            if (partnerFotaState == 0x311) {
                notifyStateObservers(ProcessStage.PartnerFota);
                for (FotaCallback fota_listener : fotaCallbacks) {
                    if (fota_listener != null) {
                        fota_listener.onProgressChanged(100, DeviceRole2.PARTNER);
                    }
                }
                for (FotaCallback fota_listener : fotaCallbacks) {
                    if (fota_listener != null) {
                        fota_listener.onTransferCompleted();
                    }
                }
                return;
            }
            if (agentFotaStarted) {
                fotaRunning = true;
                notifyStateObservers(ProcessStage.AgentFota);
                return;
            }
        } else if (commitInProgress) {
            fotaRunning = false;
            commitInProgress = false;
            filePath = null;
            TwsStage roleSwitchStage = TwsStage.RoleSwitch;
            if (agentFotaState == 0x101 && partnerFotaState == 0x101) {
                for (FotaCallback fota_listener : fotaCallbacks) {
                    if (fota_listener != null) {
                        fota_listener.onCompleted();
                    }
                }
            } else {
                notifyError(FotaResult.COMMIT_FAIL);
            }
            notifyStateObservers(ProcessStage.Finish);
            return;
        }
        notifyStateObservers(ProcessStage.AgentQuery);
    }

    @Override
    public final void setRole(DeviceRole2 deviceRole2) {
        currentRole = deviceRole2;
    }

    /**
     * Re-arms the response timeout: any retry or timeout timer is cancelled and a RetryTask is
     * scheduled after the stage's getRespTimeout milliseconds. stopRespTimers can take respLock
     * again here because the lock is reentrant. Returns true whenever a stage exists, even if
     * respLock was not obtained within 3 s and no timer was armed.
     */
    @Override
    public final boolean isRunning() {
        FotaStage stage = this.currentStage;
        if (stage != null) {
            int timeout = stage.getRespTimeout();
            LorvevelLogger logger = this.logger;
            ReentrantLock mListenerLock = this.respLock;
            try {
                if (mListenerLock.tryLock() || mListenerLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                    stopRespTimers();
                    logger.d(TAG, "timer = startRespTimer(" + timeout + ")");
                    this.respTimeoutTimer = new Timer();
                    respTimeoutTimer.schedule(new RetryTask(), timeout);
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (mListenerLock.isHeldByCurrentThread()) {
                    mListenerLock.unlock();
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns the bytes into a hex string and reports it to listeners as the partner's address data;
     * nothing is written to a host.
     */
    @Override
    public final void sendPacket(byte[] data) {
        final String partnerInfo = ByteUtil.toHexString("", data);

        for (FotaAgentListener fota_listener : this.listeners) {
            if (fota_listener != null) {
                fota_listener.onAgentAddressReceived(DeviceRole2.PARTNER.getId(), partnerInfo);
            }
        }
    }

    /**
     * Restarts long-packet pacing: any running LongPacketTimer is told to stop and a new thread
     * begins its 3500 ms wait. cancelTransfer takes longPacketLock again, which the reentrant lock
     * allows.
     */
    @Override
    public final void resetState() {
        LorvevelLogger logger = this.logger;
        ReentrantLock longPacketLock = this.longPacketLock;

        try {
            if (longPacketLock.tryLock() || longPacketLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                cancelTransfer();
                this.longPacketTimer = new LongPacketTimer();
                longPacketTimer.start();
                logger.d(TAG, "timer = new LongPacketTimer start()");
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (longPacketLock.isHeldByCurrentThread()) {
                longPacketLock.unlock();
            }
        }
    }

    /**
     * Returns mainLock, the lock the packet handlers hold while they dispatch.
     */
    @Override
    public final ReentrantLock getLock() {
        return mainLock;
    }

    @Override
    public final void abortFota() {
    }

    @Override
    public final void onFotaFinished() {
    }

    @Override
    public final void setBlockSize(int responseMask) {
        this.responseMask = responseMask;
    }

    @Override
    public final void setFlashAllowed(boolean isAllowed) {
        flashAllowed = isAllowed;
    }

    /**
     * In long-packet mode, the shared static FotaStep.sentPacketCount is reset to 0. The command
     * type and value are only logged.
     */
    @Override
    public final void sendCommand(byte commandType, short commandValue) {
        logger.d(TAG, String.format(Locale.US, "function = notifyTransmitInterval(%02X, %d)", commandType, commandValue));
        if (longPacketMode) {
            FotaStep.sentPacketCount = 0;
        }
        for (FotaAgentListener fota_listener : this.listeners) {
            if (fota_listener != null) {
                fota_listener.onTransmitIntervalChanged();
            }
        }
    }

    /**
     * Stops timers, the stage and the queue now. The cancel command itself is sent 2 s later by
     * CancelCmdTask. The z flag is kept in resetOnCancel for CancelStep and for the mode byte of
     * sendErrorReport.
     */
    public final void cancelFota(boolean z) {
        logger.d(TAG, "function = cancelFota(" + z + ")");
        logger.d("", "fota_step = cancel FOTA");
        cancelTransfer();
        stopRespTimers();

        if (currentStage != null) {
            logger.d(TAG, "state = stopping: " + currentStage.getClass().getSimpleName());
            currentStage.stop();
        }

        Queue<FotaStage> stageQueue2 = stageQueue;
        if (stageQueue2 != null) {
            stageQueue2.clear();
        }

        this.resetOnCancel = z;
        // the cancel command goes out with a delay
        logger.d(TAG, "state = mTimerSendCancelCmd delay 2000ms");
        cancelCmdTimer = new Timer();
        cancelCmdTimer.schedule(new CancelCmdTask(), 2000);
    }

    /**
     * Reports INTERRUPTED through onFailed but, unlike notifyError, sends no Finish to state
     * observers.
     */
    public final void notifyInterrupted() {
        logger.d(TAG, "function = notifyAppListenerInterrupted, variable = Interrupted: "
                + "all partitions are the same, skip the other stages.");

        for (FotaCallback fotaCallback : fotaCallbacks) {
            if (fotaCallback != null) {
                fotaCallback.onFailed(FotaResult.INTERRUPTED);
            }
        }
    }

    /**
     * Maps a stage's counts onto 0 to 100 across erase, write and integrity stages. With
     * FotaStep.agentTotal above 20, the erase share is agentTotal / (partnerTotal + agentTotal) ×
     * 100. For 100 and 300 that gives 25: erase covers 0 to 25, write 25 to 99 (span 74) and
     * integrity 99 to 100. With agentTotal of 20 or less the share is 0, erase reports nothing and
     * write spans 0 to 99. Other stage kinds return before any callback.
     */
    public final void notifyProgress(DeviceRole2 partnerRole, FotaStage mCurrentStage, int doneCount, int totalCount) {
        int eraseCount = FotaStep.agentTotal;
        int percentListMaxIndex;
        if (eraseCount > 20) {
            float erase = eraseCount;
            percentListMaxIndex = (int) (erase / (FotaStep.partnerTotal + erase) * 100.0F);
        } else {
            percentListMaxIndex = 0;
        }
        boolean isTwsErase = mCurrentStage instanceof app.fota.tws.EraseFlashStep;
        ProgressRange dualFota;
        if (isTwsErase && FotaStep.agentTotal > 20) {
            dualFota = new ProgressRange(0, percentListMaxIndex);
        } else if (mCurrentStage instanceof app.fota.tws.WriteFlashStep) {
            dualFota = new ProgressRange(percentListMaxIndex, 99 - percentListMaxIndex);
        } else if (mCurrentStage instanceof CheckIntegrityStep) {
            dualFota = new ProgressRange(99, 1);
        } else if (mCurrentStage instanceof EraseFlashStep && FotaStep.agentTotal > 20) {
            dualFota = new ProgressRange(0, percentListMaxIndex);
        } else if (mCurrentStage instanceof WriteFlashStep) {
            dualFota = new ProgressRange(percentListMaxIndex, 99 - percentListMaxIndex);
        } else {
            dualFota = new ProgressRange(-1, 0);
        }

        int offset = dualFota.offset;
        if (offset < 0) {
            return;
        }
        int taskCount;
        float start;
        float done;
        float total;
        // Erase and write count the tasks outside this run as done: done = doneCount + (taskCount
        // − totalCount). Example: a write stage with partnerTotal 300, totalCount 200 and
        // doneCount 50 gives 150 / 300 × 74 + 25 = 62. Integrity uses its own counts, so it
        // reports 99 until complete and 100 at the end.
        if (isTwsErase) {
            taskCount = FotaStep.agentTotal;
            start = offset;
            done = doneCount + (taskCount - totalCount);
            total = taskCount;
        } else if (mCurrentStage instanceof app.fota.tws.WriteFlashStep) {
            taskCount = FotaStep.partnerTotal;
            start = offset;
            done = doneCount + (taskCount - totalCount);
            total = taskCount;
        } else if (mCurrentStage instanceof EraseFlashStep) {
            taskCount = FotaStep.agentTotal;
            start = offset;
            done = doneCount + (taskCount - totalCount);
            total = taskCount;
        } else if (!(mCurrentStage instanceof WriteFlashStep)) {
            start = offset;
            done = doneCount;
            total = totalCount;
        } else {
            taskCount = FotaStep.partnerTotal;
            start = offset;
            done = doneCount + (taskCount - totalCount);
            total = taskCount;
        }
        int i5 = (int) (done / total * dualFota.percent + start);
        // In dualDeviceMode, progress is reported under PARTNER whatever role the caller passed.
        if (this.dualDeviceMode) {
            partnerRole = DeviceRole2.PARTNER;
        }
        logger.d(TAG, "state = over-all progress: " + i5 + "; "
                + mCurrentStage.getClass().getSimpleName());

        if (i5 != -1) {
            for (FotaCallback fota_listener : this.fotaCallbacks) {
                if (fota_listener != null) {
                    fota_listener.onProgressChanged(i5, partnerRole);
                }
            }
        }
    }

    /**
     * The status text is only logged; listeners get onStatusChanged with no arguments.
     */
    public final void notifyStatus(String status) {
        logger.d(TAG, "function = notifyAppListnerStatus(" + status + ")");
        for (FotaAgentListener fota_listener : this.listeners) {
            if (fota_listener != null) {
                fota_listener.onStatusChanged();
            }
        }
    }

    /**
     * After the callbacks, every failure reported through this method also sends Finish to state
     * observers.
     */
    public final void notifyError(FotaResult error) {
        logger.d(TAG, "function = notifyError: " + "error: " + error.toString());
        for (FotaCallback fotaCallback : fotaCallbacks) {
            if (fotaCallback != null) {
                fotaCallback.onFailed(error);
            }
        }

        notifyStateObservers(ProcessStage.Finish);
    }

    public final void notifyStateObservers(ProcessStage state) {
        for (StateListener stateListener : stateObservers) {
            if (stateListener != null) {
                stateListener.onStateUpdate(state);
            }
        }
    }

    /**
     * The state text, value and role are not passed on; listeners get onStateQueried with no
     * arguments.
     */
    public final void notifyQueriedState(String fotaState, int stateValue, byte role) {
        for (FotaAgentListener fota_listener : this.listeners) {
            if (fota_listener != null) {
                fota_listener.onStateQueried();
            }
        }
    }

    @Override
    public final FotaStage.SkipType getStage() {
        return skipType;
    }

    /**
     * Queued in order: agent step 4, battery for roles 0 and 1, version for roles 0 and 1, then
     * app.fota3.FotaStep 3. A negative batteryThreshold drops the battery queries. Relay filtering is off
     * while querying.
     */
    public final void queryDualFotaInfo() {
        LorvevelLogger logger = this.logger;
        ReentrantLock respLock = this.respLock;
        try {
            if (respLock.tryLock() || respLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                cancelRequested = false;
                logger.d(TAG, "function = queryDualFotaInfo");

                // The previous queue is emptied and replaced before anything is offered. If
                // respLock cannot be taken within 3 s, nothing is queued, no stage starts, and no
                // callback is raised.
                renewStageQueue();
                checkRelayFlag = false;
                stageQueue.offer(new FotaAgentStep(this, 4));
                if (batteryThreshold >= 0) {
                    stageQueue.offer(new GetBatteryStep(this, (byte) 0));
                    stageQueue.offer(new GetBatteryStep(this, (byte) 1));
                }
                stageQueue.offer(new GetVersionStep(this, (byte) 0));
                stageQueue.offer(new GetVersionStep(this, (byte) 1));
                stageQueue.offer(new app.fota3.FotaStep(this, 3));
                startStageQueue();
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (respLock.isHeldByCurrentThread()) {
                respLock.unlock();
            }
        }
    }

    /**
     * Stores whether the agent is the right side and forwards that flag to listeners.
     */
    @Override
    public final void setCommitting(boolean isRight) {
        agentIsRight = isRight;
        logger.d(TAG, "function = notifyAgentIsRight(" + isRight + ")");

        for (FotaAgentListener fota_listener : this.listeners) {
            if (fota_listener != null) {
                fota_listener.onAgentChannelReceived(isRight);
            }
        }
    }

    /**
     * Single-device query: an optional battery query for role 0, the version query, then
     * FotaAgentStep 0. Relay filtering is off and cancelRequested is cleared, with respLock
     * guarding it as in queryDualFotaInfo.
     */
    public final void querySingleFotaInfo() {
        LorvevelLogger logger = this.logger;
        ReentrantLock respLock = this.respLock;
        try {
            if (respLock.tryLock() || respLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                cancelRequested = false;
                logger.d(TAG, "function = querySingleFotaInfo");

                renewStageQueue();
                checkRelayFlag = false;
                if (batteryThreshold >= 0) {
                    stageQueue.offer(new GetBatteryStep(this, (byte) 0));
                }
                stageQueue.offer(new GetVersionStep(this, (byte) 0));
                stageQueue.offer(new FotaAgentStep(this, 0));
                startStageQueue();
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (respLock.isHeldByCurrentThread()) {
                respLock.unlock();
            }
        }
    }

    /**
     * The hex form of the bytes is kept in agentInfo and reported as the agent's address data.
     */
    @Override
    public final void writeData(byte[] data) {
        agentInfo = ByteUtil.toHexString("", data);

        for (FotaAgentListener fota_listener : this.listeners) {
            if (fota_listener != null) {
                fota_listener.onAgentAddressReceived(DeviceRole2.AGENT.getId(), agentInfo);
            }
        }
    }

    /**
     * Drains the current queue into a new ConcurrentLinkedQueue, keeping stages not in
     * currentStage's skip list (matched with contains). It must run while currentStage is still
     * the finished stage and before the next poll. Example: twsCompareStep reporting Erase_stages
     * leaves the single state report, the 0x310 write, the data write, both integrity checks with
     * their 0x311 writes, and the final commit. With no skip list, the old queue is returned
     * untouched.
     */
    public final Queue<FotaStage> regenStageQueue(FotaStage.SkipType skipType) {
        logger.d(TAG, "function = reGenStageQueue(" + skipType + ")");
        Queue<FotaStage> tempQueue = new ConcurrentLinkedQueue<>();
        LinkedList<FotaStep> skipStageList = currentStage.getSkipStages(skipType);
        if (skipStageList == null) return stageQueue;
        while (stageQueue.size() > 0) {
            FotaStage stage = stageQueue.poll();
            if (!skipStageList.contains(stage)) {
                tempQueue.add(stage);
            }
        }
        return tempQueue;
    }

    @Override
    public final boolean isDoingCommit() {
        return longPacketMode;
    }

    /**
     * The old queue is cleared before it is replaced, so anything still holding it sees it empty.
     */
    public final void renewStageQueue() {
        this.logger.d(TAG, "function = renewStageQueue()");
        if (this.stageQueue != null) {
            this.stageQueue.clear();
        }
        this.stageQueue = new ConcurrentLinkedQueue<>();
    }

    @Override
    public final int getBlockSize() {
        return responseMask;
    }

    /**
     * Aborts on the device with a type 0x5A, id 0x1C03 packet whose payload is {7, mode, reason}.
     * Callers pass reason 1 after a stage error and 2 after exhausted retries or a failed commit.
     * commitInProgress is cleared first, so a following disconnect is not taken as a commit
     * reboot.
     */
    public final void sendErrorReport(byte reason) {
        // Example: resetOnCancel true with reason 2 sends {7, 3, 2}; with resetOnCancel false it
        // sends {7, 1, 2}.
        int mode = resetOnCancel ? 3 : 1;

        commitInProgress = false;
        // tell the device that FOTA is aborted
        CommandPacket cancelCmd = new CommandPacket((byte) 0x5A, 0x1C03,
                new byte[]{7, (byte) mode, reason});
        currentHost.writePacket(cancelCmd.getRaw((byte) 0));
    }

    @Override
    public final FotaFileInfo getFileInfo() {
        return singleFotaConfig;
    }

    /**
     * Cancels any pending check, then runs ReconnectTask once, 3000 ms later. If mainLock is not
     * obtained within 5 s, nothing is scheduled.
     */
    public final void startAgentReconnectCheck() {
        ReentrantLock mListenerLock = this.mainLock;
        LorvevelLogger logger = this.logger;
        logger.d(TAG, "function = startCheckAgentReconnectTimerTask()");
        try {
            if (mListenerLock.tryLock() || mListenerLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                stopReconnectCheck();

                reconnectTask = new ReconnectTask();
                reconnectTimer = new Timer();
                reconnectTimer.schedule(reconnectTask, 3000);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (mListenerLock.isHeldByCurrentThread()) {
                mListenerLock.unlock();
            }
        }
    }

    /**
     * Stops the long-packet thread by flagging it. LongPacketTimer's interrupt override only sets
     * stopped, so the thread exits at its next 2 ms check instead of being woken. Only a live
     * thread is flagged, and the field is then cleared.
     */
    @Override
    public final void cancelTransfer() {
        LorvevelLogger logger = this.logger;
        ReentrantLock longPacketLock = this.longPacketLock;

        try {
            if (longPacketLock.tryLock() || longPacketLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                if (longPacketTimer != null && longPacketTimer.isAlive()) {
                    longPacketTimer.interrupt();
                    longPacketTimer = null;
                    logger.d(TAG, "mTimerForLongPacket = null");
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (longPacketLock.isHeldByCurrentThread()) {
                longPacketLock.unlock();
            }
        }
    }

    /**
     * FotaStep's static interval, timeout and chunk size are set from config and blockSize before
     * the null check, so they change even when the call throws. Earlier streams go to
     * RelayFotaManager.closeQuietly. If opening a stream fails, the result is EXCEPTION and no
     * stage starts; otherwise the dual-device queue is built and started.
     */
    public final void startDualFotaExt(String agentPath, DualFotaConfig config, int blockSize) {
        LorvevelLogger logger = this.logger;
        logger.d(TAG, "function = startDualFotaExt(...); Ver:5.3.0.3");
        logger.d(TAG, "variable = agentFilePath: " + agentPath);
        logger.d(TAG, "variable = partnerFilePath: null");
        this.dualFotaConfig = config;
        cancelRequested = false;
        FotaStep.sentPacketCount = 0;
        FotaStep.transmitInterval = config.packetInterval;
        FotaStep.defaultTimeout = config.respTimeout;
        FotaStep.chunkSize = blockSize;
        if (agentPath == null) {
            throw new IllegalArgumentException("file path null");
        }
        RelayFotaManager.closeQuietly(agentStream);
        RelayFotaManager.closeQuietly(partnerStream);
        try {
            agentStream = new FileInputStream(new File(agentPath));
        } catch (Exception e) {
            logger.e(e);
            setErrorMessage(e.getMessage());
            reportStatus(FotaResult.EXCEPTION);
            return;
        }
        try {
            partnerStream = new FileInputStream(new File(agentPath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            RelayFotaManager.closeQuietly(agentStream);
            setErrorMessage(e.getMessage());
            reportStatus(FotaResult.EXCEPTION);
            return;
        }
        startTwsResumableEraseFota();
    }

    /**
     * The type and level are only logged; listeners get onBatteryReceived without them.
     */
    @Override
    public final void notifyBatteryStatus(byte type, int battery) {
        logger.d(TAG, "function = notifyBatteryStatus(" + ByteUtil.byteToHex(type) + "; " + battery + ")");

        for (FotaAgentListener fota_listener : this.listeners) {
            if (fota_listener != null) {
                fota_listener.onBatteryReceived();
            }
        }
    }

    /**
     * Restarts pinging under mainLock. stopPingTimer runs first, which also stops the current
     * stage and releases any earlier wake lock. Then fotaRunning is set, the shared TwsPingStep
     * counter is reset to 0, a partial wake lock is taken for at most 10 minutes, and PingTask is
     * scheduled every 9000 ms, the first run 9000 ms from now.
     */
    public final void startPingTimer() {
        logger.d(TAG, "function = startPingTimerTask()");

        try {
            if (mainLock.tryLock() || mainLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                stopPingTimer();
                fotaRunning = true;
                TwsPingStep.counter.set(0);
                this.pingTimer = new Timer();
                pingTask = new PingTask();

                PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
                wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
                logger.d(TAG, "acquire WakeLock");

                this.pingTimer.scheduleAtFixedRate(pingTask, 3 * 3000, 3 * 3000);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (mainLock.isHeldByCurrentThread()) {
                mainLock.unlock();
            }
        }
    }

    @Override
    public final void setPacketSize(int seconds) {
        this.transmitInterval = seconds;
    }

    /**
     * The queue must hold at least one stage: poll returns null on an empty queue, and the start
     * call then throws NullPointerException. fotaRunning is set before the stage starts.
     */
    public final void startStageQueue() {
        logger.d(TAG, "function = startPollStagetQueue()");
        fotaRunning = true;
        currentStage = stageQueue.poll();
        currentStage.start();
    }

    @Override
    public final DualFotaConfig getDualConfig() {
        return dualFotaConfig;
    }

    /**
     * Single-device flow. In dual-device mode the relay flag is set, so only packets with bit 0x10
     * of byte 0 are handled, and PrepareStep is not queued.
     */
    public final void startResumableEraseFotaV2() {
        logger.d(TAG, "function = startResumableEraseProgramFotaV2StorageExt()");
        renewStageQueue();
        if (dualDeviceMode) {
            checkRelayFlag = true;
            stageQueue.offer(new app.fota3.FotaStep(this, 0));
        } else {
            stageQueue.offer(new app.fota3.FotaStep(this, 0));
            stageQueue.offer(new PrepareStep(this, false));
        }
        stageQueue.offer(new ConnectStep(this));

        FotaStep getStatusStep = new GetEraseStatusStep(this);
        FotaStep agentCompare = new ComparePartitionStep(this);
        FotaWriteState step_0x200_spi = new FotaWriteState(this, 0x200, 0x00);
        EraseFlashStep agentErase = new EraseFlashStep(this);
        FotaWriteState step_0x201_spi = new FotaWriteState(this, 0x201, 0x00);
        FotaWriteState step_0x210_spi = new FotaWriteState(this, 0x210, 0x00);
        WriteFlashStep agentWriteFlashStep = new WriteFlashStep(this);
        CheckIntegrityStep checkIntegrity = new CheckIntegrityStep(this, (byte) 0);
        FotaWriteState step_0x211_spi = new FotaWriteState(this, 0x211, 0x00);
        FotaAgentStep agentFinalCommit = new FotaAgentStep(this, 0);

        /****************************** Set Stage Skip Point ******************************/
        getStatusStep.addSkipStage(FotaStage.SkipType.Compare_stages, agentCompare);

        // Skip lists belong to the stage whose answer triggers them. CompareErase_stages from the
        // status query drops the comparison, the 0x200 write and the erase, so the queue continues
        // at app.fota3.FotaStep 1, then the 0x201 and 0x210 writes and the flash write.
        getStatusStep.addSkipStage(FotaStage.SkipType.CompareErase_stages, agentCompare);
        getStatusStep.addSkipStage(FotaStage.SkipType.CompareErase_stages, step_0x200_spi);
        getStatusStep.addSkipStage(FotaStage.SkipType.CompareErase_stages, agentErase);

        // Erase_stages from the comparison drops only the 0x200 write and the erase; the 0x201 and
        // 0x210 writes and the flash write still run.
        agentCompare.addSkipStage(FotaStage.SkipType.Erase_stages, step_0x200_spi);
        agentCompare.addSkipStage(FotaStage.SkipType.Erase_stages, agentErase);

        // All_stages from the comparison removes erase and write. app.fota3.FotaStep(1), the integrity
        // check, the 0x211 write and the final commit are in no skip list and always remain.
        agentCompare.addSkipStage(FotaStage.SkipType.All_stages, step_0x200_spi);
        agentCompare.addSkipStage(FotaStage.SkipType.All_stages, agentErase);
        agentCompare.addSkipStage(FotaStage.SkipType.All_stages, step_0x201_spi);
        agentCompare.addSkipStage(FotaStage.SkipType.All_stages, step_0x210_spi);
        agentCompare.addSkipStage(FotaStage.SkipType.All_stages, agentWriteFlashStep);

        /****************************** Set Stage Queue ******************************/
        stageQueue.offer(getStatusStep);
        // Order matters: a skip list can only remove stages still queued after the stage that
        // completes.
        stageQueue.offer(agentCompare);
        stageQueue.offer(new app.fota3.FotaStep(this, 1));
        stageQueue.offer(step_0x200_spi);
        stageQueue.offer(agentErase);
        stageQueue.offer(step_0x201_spi);
        stageQueue.offer(step_0x210_spi);
        stageQueue.offer(agentWriteFlashStep);

        stageQueue.offer(checkIntegrity);
        stageQueue.offer(step_0x211_spi);

        stageQueue.offer(agentFinalCommit);
        startStageQueue();
    }

    @Override
    public final int getPacketSize() {
        return this.transmitInterval;
    }

    /**
     * Commit sequence: an optional battery query for role 0, then FotaAgentStep 1.
     * commitInProgress is set first so the reboot disconnect counts as expected, and commitCounter
     * counts this attempt toward RetryTask's limit. The first stage is started directly, so
     * fotaRunning keeps its previous value.
     */
    public final void startSingleCommit(int batteryThrd) {
        logger.d(TAG, "function = startSingleCommit(" + batteryThrd + ")");
        cancelRequested = false;
        commitInProgress = true;
        batteryThreshold = batteryThrd;

        renewStageQueue();
        if (batteryThreshold >= 0) {
            stageQueue.offer(new GetBatteryStep(this, (byte) 0));
        }
        stageQueue.offer(new FotaAgentStep(this, 1));
        currentStage = stageQueue.poll();
        currentStage.start();
        commitCounter++;
    }

    @Override
    public final boolean isConnected() {
        return fotaError;
    }

    /**
     * A commit or role switch step was answered: the response timer, with the step's timeout,
     * now waits for the disconnect or the RHO notice.
     */
    @Override
    public final void onDelayComplete() {
        isRunning();
    }

    /**
     * Sets FotaStep's shared static packet count, interval, chunk size and timeout from config,
     * opens filepath as the agent stream, and builds the single-device queue. A missing file
     * reports EXCEPTION and starts nothing.
     */
    public final void startSingleFotaExt(final String filepath, FotaFileInfo config, int block_size) {
        cancelRequested = false;
        logger.d(TAG, "state = startSingleFotaExt Ver: 5.3.0.3");
        singleFotaConfig = config;
        FotaStep.sentPacketCount = 0;
        FotaStep.transmitInterval = config.packetInterval;
        FotaStep.chunkSize = block_size;
        FotaStep.defaultTimeout = config.respTimeout;

        RelayFotaManager.closeQuietly(agentStream);
        try {
            agentStream = new FileInputStream(new File(filepath));
        } catch (FileNotFoundException e) {
            logger.e(e);
            setErrorMessage(e.getMessage());
            reportStatus(FotaResult.EXCEPTION);
            return;
        }
        startResumableEraseFotaV2();
    }

    /**
     * The message is only logged; listeners get onErrorMessage without it.
     */
    @Override
    public final void setErrorMessage(String msg) {
        String temp_log_string = "fota_step = Error, error = " + msg;
        logger.d("", temp_log_string);

        for (FotaAgentListener fota_listener : this.listeners) {
            if (fota_listener != null) {
                fota_listener.onErrorMessage();
            }
        }
    }

    /**
     * Starts the single-device flow from filePath, with defaultBufferSize as the block size, while
     * holding mainLock. A null path or a lock not obtained within 5 s returns without any
     * callback. The first stage starts while the lock is still held.
     */
    public final void startSingleFotaFromPath() {
        LorvevelLogger logger = this.logger;
        ReentrantLock mListenerLock = this.mainLock;
        try {
            if (!mListenerLock.tryLock() && !mListenerLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                return;
            }
            String path = filePath;
            if (path == null) {
                logger.d(TAG, "state = Both mFilePath and mBinayFile are null");
                return;
            }
            startSingleFotaExt(path, singleFotaConfig, defaultBufferSize);
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (mListenerLock.isHeldByCurrentThread()) {
                mListenerLock.unlock();
            }
        }
    }

    /**
     * The history state is built low byte first, as in handleTwsQueriedStates. The value is
     * captured now and handed to LeaActionTask after 1 s on the main looper.
     */
    @Override
    public final void handleResponse(byte[] o) {
        final String agentState = ByteUtil.toHexString("", o);
        logger.d("", "fota_step = agent state: " + agentState);

        byte agentNode = DeviceRole2.AGENT.getId();
        notifyQueriedState(agentState, ByteUtil.bytesToU16(o[1], o[0]), agentNode);

        // Example: o = {0x01, 0x02} gives (0x02 << 8) | 0x01 = 0x0201.
        this.historyFotaState = (o[1] & 0xFF) << 8 | (o[0] & 0xFF);
        logger.d(TAG, "function = handleQueriedStates()");
        logger.d(TAG, "state = historyState: " + this.historyFotaState);

        fotaRunning = false;
        needsReset = false;

        Handler agentHandler = new Handler(transportFactory.context.getMainLooper());
        int temp_historyFotaState = historyFotaState;
        agentHandler.postDelayed(new LeaActionTask(this, temp_historyFotaState), 1000);
    }

    /**
     * Commit sequence for two devices. It resets agentReconnectCount, sets commitInProgress and
     * the battery threshold, and queues battery queries for roles 0 and 1 when the threshold is
     * not negative, then app.fota3.FotaStep 2. The first stage starts directly, and commitCounter
     * counts the attempt as in startSingleCommit.
     */
    public final void startTwsCommit(int batteryThrd) {
        logger.d(TAG, "function = startTwsCommit(" + batteryThrd + ")");
        cancelRequested = false;
        commitInProgress = true;
        batteryThreshold = batteryThrd;
        agentReconnectCount = 0;

        renewStageQueue();
        if (batteryThreshold >= 0) {
            stageQueue.offer(new GetBatteryStep(this, (byte) 0));
            stageQueue.offer(new GetBatteryStep(this, (byte) 1));
        }
        stageQueue.offer(new app.fota3.FotaStep(this, 2));
        currentStage = stageQueue.poll();
        currentStage.start();
        commitCounter++;
    }

    @Override
    public final AbstractHost getHost() {
        return currentHost;
    }

    /**
     * Builds the dual-device queue in this order: FotaAgentStep 3, PrepareStep, ConnectStep, the
     * erase-status query, the comparison, the single state report, the agent state query, and the
     * 0x300 writes for agent then partner. Then come the erase, the 0x301 writes, the 0x310 write,
     * the data write, integrity and 0x311 for agent then partner, and the final commit. Which
     * stages run depends on the skip types reported by the status query, the comparison and the
     * integrity checks.
     */
    public final void startTwsResumableEraseFota() {
        logger.d(TAG, "function = startTwsResumableEraseFotaV2StorageExt()");
        renewStageQueue();

        stageQueue.offer(new FotaAgentStep(this, 3));
        stageQueue.offer(new PrepareStep(this, true));
        stageQueue.offer(new ConnectStep(this));

        FotaStep getEraseStatusStep = new TwsGetEraseStatusStep(this);
        FotaStep twsCompareStep = new TwsComparePartitionStep(this);
        app.fota3.FotaStep twsSingleStateReportStep = new app.fota3.FotaStep(this, 1);
        FotaAgentStep getAgentStateStep = new FotaAgentStep(this, 5);

        FotaWriteState step_0x300_tws_agent = new FotaWriteState(this, 0x300, 0x00);
        FotaWriteState step_0x300_tws_partner = new FotaWriteState(this, 0x300, 0x01);
        app.fota.tws.EraseFlashStep eraseTwsStep = new app.fota.tws.EraseFlashStep(this);

        FotaWriteState step_0x301_tws_agent = new FotaWriteState(this, 0x301, 0x00);
        FotaWriteState step_0x301_tws_partner = new FotaWriteState(this, 0x301, 0x01);
        FotaWriteState step_0x310_tws_upload_data = new FotaWriteState(this, 0x310, 0x00);
        app.fota.tws.WriteFlashStep write_tws_data_step = new app.fota.tws.WriteFlashStep(this);

        FotaStep checkIntegrity = new CheckIntegrityStep(this, (byte) 0);
        FotaWriteState step_0x311_tws_agent = new FotaWriteState(this, 0x311, 0x00);

        FotaStep checkIntegrityPartner = new CheckIntegrityStep(this, (byte) 1);
        FotaWriteState step_0x311_tws_partner = new FotaWriteState(this, 0x311, 0x01);

        app.fota3.FotaStep agentFinalCommit = new app.fota3.FotaStep(this, 3);

        /****************************** Set Stage Skip Point ******************************/
        checkIntegrity.addSkipStage(FotaStage.SkipType.WritePartnerStateCheckIntegrity_stages, checkIntegrityPartner);
        // Example: if the agent integrity check reports WritePartnerStateCheckIntegrity_stages,
        // the partner check and the partner 0x311 write are dropped, leaving only the final
        // commit. If the partner check reports it, only its 0x311 write is dropped.
        checkIntegrity.addSkipStage(FotaStage.SkipType.WritePartnerStateCheckIntegrity_stages, step_0x311_tws_partner);

        checkIntegrityPartner.addSkipStage(FotaStage.SkipType.WritePartnerStateCheckIntegrity_stages, step_0x311_tws_partner);

        // Compare_stages from the status query removes the comparison, the single state report,
        // and the agent's 0x300 and 0x301 writes. The agent state query, the partner writes and
        // the erase still run.
        getEraseStatusStep.addSkipStage(FotaStage.SkipType.Compare_stages, twsCompareStep);
        getEraseStatusStep.addSkipStage(FotaStage.SkipType.Compare_stages, twsSingleStateReportStep);
        getEraseStatusStep.addSkipStage(FotaStage.SkipType.Compare_stages, step_0x300_tws_agent);
        getEraseStatusStep.addSkipStage(FotaStage.SkipType.Compare_stages, step_0x301_tws_agent);

        // CompareErase_stages removes the comparison, the agent state query, both sides'
        // 0x300/0x301 writes and the erase; the single state report (0x1C0A) still runs before the
        // 0x310 write.
        getEraseStatusStep.addSkipStage(FotaStage.SkipType.CompareErase_stages, twsCompareStep);
        getEraseStatusStep.addSkipStage(FotaStage.SkipType.CompareErase_stages, getAgentStateStep);
        getEraseStatusStep.addSkipStage(FotaStage.SkipType.CompareErase_stages, step_0x300_tws_agent);
        getEraseStatusStep.addSkipStage(FotaStage.SkipType.CompareErase_stages, step_0x300_tws_partner);
        getEraseStatusStep.addSkipStage(FotaStage.SkipType.CompareErase_stages, eraseTwsStep);
        getEraseStatusStep.addSkipStage(FotaStage.SkipType.CompareErase_stages, step_0x301_tws_agent);
        getEraseStatusStep.addSkipStage(FotaStage.SkipType.CompareErase_stages, step_0x301_tws_partner);

        twsCompareStep.addSkipStage(FotaStage.SkipType.Erase_stages, getAgentStateStep);
        twsCompareStep.addSkipStage(FotaStage.SkipType.Erase_stages, step_0x300_tws_agent);
        twsCompareStep.addSkipStage(FotaStage.SkipType.Erase_stages, step_0x300_tws_partner);
        twsCompareStep.addSkipStage(FotaStage.SkipType.Erase_stages, eraseTwsStep);
        twsCompareStep.addSkipStage(FotaStage.SkipType.Erase_stages, step_0x301_tws_agent);
        twsCompareStep.addSkipStage(FotaStage.SkipType.Erase_stages, step_0x301_tws_partner);

        // Client_Erase_stages keeps the agent's 0x300 write, the erase and the agent's 0x301
        // write, and drops the agent state query and the partner's two writes.
        twsCompareStep.addSkipStage(FotaStage.SkipType.Client_Erase_stages, getAgentStateStep);
        twsCompareStep.addSkipStage(FotaStage.SkipType.Client_Erase_stages, step_0x300_tws_partner);
        twsCompareStep.addSkipStage(FotaStage.SkipType.Client_Erase_stages, step_0x301_tws_partner);

        // All_stages drops everything from the agent state query through the data write. The
        // single state report stays, and the integrity checks follow it directly.
        twsCompareStep.addSkipStage(FotaStage.SkipType.All_stages, getAgentStateStep);
        twsCompareStep.addSkipStage(FotaStage.SkipType.All_stages, step_0x300_tws_agent);
        twsCompareStep.addSkipStage(FotaStage.SkipType.All_stages, step_0x300_tws_partner);
        twsCompareStep.addSkipStage(FotaStage.SkipType.All_stages, eraseTwsStep);
        twsCompareStep.addSkipStage(FotaStage.SkipType.All_stages, step_0x301_tws_agent);
        twsCompareStep.addSkipStage(FotaStage.SkipType.All_stages, step_0x301_tws_partner);
        twsCompareStep.addSkipStage(FotaStage.SkipType.All_stages, step_0x310_tws_upload_data);
        twsCompareStep.addSkipStage(FotaStage.SkipType.All_stages, write_tws_data_step);

        // Sinlge_StateUpdate_stages drops the single state report and the agent's 0x300 and 0x301
        // writes; the partner writes and the erase remain.
        twsCompareStep.addSkipStage(FotaStage.SkipType.Sinlge_StateUpdate_stages, twsSingleStateReportStep);
        twsCompareStep.addSkipStage(FotaStage.SkipType.Sinlge_StateUpdate_stages, step_0x300_tws_agent);
        twsCompareStep.addSkipStage(FotaStage.SkipType.Sinlge_StateUpdate_stages, step_0x301_tws_agent);

        /****************************** Set Stage Queue ******************************/
        stageQueue.offer(getEraseStatusStep);
        stageQueue.offer(twsCompareStep);
        stageQueue.offer(twsSingleStateReportStep);
        stageQueue.offer(getAgentStateStep);
        stageQueue.offer(step_0x300_tws_agent);
        stageQueue.offer(step_0x300_tws_partner);
        stageQueue.offer(eraseTwsStep);
        stageQueue.offer(step_0x301_tws_agent);
        stageQueue.offer(step_0x301_tws_partner);
        stageQueue.offer(step_0x310_tws_upload_data);
        stageQueue.offer(write_tws_data_step);

        stageQueue.offer(checkIntegrity);
        stageQueue.offer(step_0x311_tws_agent);

        stageQueue.offer(checkIntegrityPartner);
        stageQueue.offer(step_0x311_tws_partner);
        stageQueue.offer(agentFinalCommit);
        startStageQueue();
    }

    @Override
    public final int getTimeout() {
        return retryLimit;
    }

    public final void stopReconnectCheck() {
        ReentrantLock mListenerLock = this.mainLock;
        LorvevelLogger logger = this.logger;
        logger.d(TAG, "function = stopCheckAgentReconnectTimerTask()");
        try {
            if (mListenerLock.tryLock() || mListenerLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }

                if (reconnectTask != null) {
                    reconnectTask.cancel();
                    reconnectTask = null;
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (mListenerLock.isHeldByCurrentThread()) {
                mListenerLock.unlock();
            }
        }
    }

    @Override
    public final void setTimeout(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    /**
     * Besides the ping timer, this stops the current stage and releases the wake lock. The device
     * name is reset only when a ping timer was running. The disconnect handlers call it first, so
     * a disconnect stops the stage this way.
     */
    public final void stopPingTimer() {
        ReentrantLock mListenerLock = this.mainLock;
        LorvevelLogger logger = this.logger;
        logger.d(TAG, "function = stopPingTimerTask()");
        try {
            if (mListenerLock.tryLock() || mListenerLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                if (this.currentStage != null) {
                    this.currentStage.stop();
                }

                if (this.pingTimer != null) {
                    this.pingTimer.cancel();
                    this.pingTimer = null;
                    currentHost.setDeviceName("LorvevelFOTA");
                }

                if (this.pingTask != null) {
                    this.pingTask.cancel();
                    this.pingTask = null;
                }

                if (wakeLock != null) {
                    logger.d(TAG, "release WakeLock");
                    wakeLock.release();
                    wakeLock = null;
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (mListenerLock.isHeldByCurrentThread()) {
                mListenerLock.unlock();
            }
        }
    }

    @Override
    public final int getProgress() {
        return packetLimit;
    }

    /**
     * Cancels both response timers under respLock. If the lock is not taken within 3 s, the timers
     * stay armed.
     */
    public final void stopRespTimers() {
        LorvevelLogger logger = this.logger;
        ReentrantLock mListenerLock = this.respLock;
        try {
            if (mListenerLock.tryLock() || mListenerLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                if (retryTimer != null) {
                    retryTimer.cancel();
                    retryTimer = null;
                    logger.d(TAG, "timer = cancel mTimerForRetryTask");
                }
                if (this.respTimeoutTimer != null) {
                    this.respTimeoutTimer.cancel();
                    this.respTimeoutTimer = null;
                    logger.d(TAG, "timer = cancel mTimerForRspTimeout");
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (mListenerLock.isHeldByCurrentThread()) {
                mListenerLock.unlock();
            }
        }
    }

    /**
     * Switches long-packet mode. The mode changes how actionAfterStageNotCompleted sends commands
     * and how a scheduler timeout is handled, and it makes sendCommand reset
     * FotaStep.sentPacketCount.
     */
    @Override
    public final void setWaiting(boolean isLongPacketMode) {
        longPacketMode = isLongPacketMode;
    }

    /**
     * Points currentHost at agentHost or partnerHost; any other role leaves it unchanged. Later
     * writes, name changes and connection checks all go through currentHost.
     */
    public final void switchHost(DeviceRole2 role) {
        LorvevelLogger logger2 = this.logger;
        ReentrantLock mListenerLock = this.respLock;
        try {
            if (mListenerLock.tryLock() || mListenerLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                logger2.d(TAG, "function = switchHost, variable = " + role.toString());
                if (role == DeviceRole2.AGENT) {
                    currentHost = agentHost;
                } else if (role == DeviceRole2.PARTNER) {
                    currentHost = partnerHost;
                }
            }
        } catch (Exception e) {
            logger2.e(e);
        } finally {
            if (mListenerLock.isHeldByCurrentThread()) {
                mListenerLock.unlock();
            }
        }
    }

    @Override
    public final InputStream openInputStream() {
        return partnerStream;
    }

    @Override
    public final void setStage(FotaStage.SkipType stage) {
        this.skipType = stage;
    }

    @Override
    public final int getAttempts() {
        logger.d(TAG, "function = getBatteryThrd()");
        logger.d(TAG, "variable = mBatteryThrd: " + batteryThreshold);
        return batteryThreshold;
    }

    @Override
    public final boolean isAgentRight() {
        return agentIsRight;
    }

    /**
     * agentId starts at -1 and is the value getCommandId returns.
     */
    @Override
    public final void setResponseCode(byte agentId) {
        this.agentId = agentId;
    }

    @Override
    public final InputStream getInputStream() {
        return agentStream;
    }

    @Override
    public final int getFileSize() {
        return maxPendingCmds;
    }

    /** Start offset and span of a stage within the overall progress. */
    public final class ProgressRange {
        /**
         * An offset of −1 marks stages that report no progress. percent is the span added to
         * offset at full completion.
         */
        public final int offset;
        public final int percent;

        public ProgressRange(int offset, int percent) {
            this.offset = offset;
            this.percent = percent;
        }
    }

    /**
     * Runs once, 3 s after a host finishes initialising, and reports AgentReconnect only if
     * currentHost is connected by then.
     */
    public final class ReconnectTask extends TimerTask {
        @Override
        public final void run() {
            logger.d(TAG, "function = CheckAgentReconnect()");

            if (currentHost.isConnected()) {
                notifyStateObservers(ProcessStage.AgentReconnect);
            }
        }
    }

    /**
     * Runs every 9 s. In dualDeviceMode it writes a fixed 8-byte packet to agentHost. Otherwise
     * each run increments the shared TwsPingStep counter. While the count is 3 or less, it stops
     * the current stage, replaces the queue with one TwsPingStep (argument 1 if resetOnCancel,
     * else 0) and starts it. Above 3, it stops pinging and reports PING_FAIL. Example: starting
     * from 0, runs one to three ping; the fourth reaches 4 and fails, logging 3 missed, unless the
     * counter was lowered meanwhile.
     */
    public final class PingTask extends TimerTask {
        @Override
        public final void run() {
            if (dualDeviceMode) {
                logger.d(TAG, "function = sendPingReqForLEAFlow()");

                if (!agentHost.isConnected()) {
                    logger.d(TAG, "error = Device is disconnected, so stop the ping task");
                    stopPingTimer();
                } else {
                    agentHost.writePacket(new byte[]{21, 90, 4, 0, 27, 28, 1, 0});
                }
            } else {
                logger.d(TAG, "function = sendPingReq()");

                if (!currentHost.isConnected()) {
                    logger.d(TAG, "error = Device is disconnected, so stop the ping task");
                    stopPingTimer();
                } else {
                    final int ping_finished_count = TwsPingStep.counter.addAndGet(1);
                    if (ping_finished_count > 3) {
                        logger.d(TAG, "error = the No Resp Count of Ping: " + (ping_finished_count - 1) + " is out of limit");
                        stopPingTimer();
                        reportStatus(FotaResult.PING_FAIL);
                    } else {
                        if (currentStage != null) {
                            currentStage.stop();
                        }

                        renewStageQueue();
                        if (resetOnCancel) {
                            stageQueue.offer(new TwsPingStep(FotaManager2.this, (byte) 1));
                        } else {
                            stageQueue.offer(new TwsPingStep(FotaManager2.this, (byte) 0));
                        }
                        startStageQueue();
                    }
                }
            }
        }
    }

    /**
     * Paces long-packet commands. It sleeps in 2 ms steps until 3500 ms have passed, quitting
     * early if stopped, disconnected or without a stage, then sends the next queued command if no
     * response is outstanding. If 3500 ms already reaches the stage's response timeout, it posts
     * retryAction 1 s later on the main looper; otherwise it arms the response timer. Example: a
     * 3000 ms timeout leads to retryAction, a 5000 ms timeout to a 5000 ms timer. A timeout of 0
     * or less exits at once with waited 0, which also leads to retryAction.
     */
    public final class LongPacketTimer extends Thread {
        public volatile boolean stopped = false;

        /**
         * Overrides Thread.interrupt to set the flag only, so a sleeping thread is not woken and
         * finishes at its next check.
         */
        @Override
        public final void interrupt() {
            logger.d(TAG, "timer = LongPacketTimer: interrupt()");
            stopped = true;
        }

        @Override
        public final void run() {
            super.run();
            logger.d(TAG, "timer = LongPacketTimer: run()");
            int waited = 0;
            int elapsed = 0;
            while (!stopped) {
                try {
                    Thread.sleep(2L);
                } catch (Exception e) {
                    logger.e(e);
                }
                if (stopped) {
                    logger.d(TAG, "timer = LongPacketTimer: return");
                    return;
                }
                if (!currentHost.isConnected()) {
                    logger.d(TAG, "timer = LongPacketTimer: disconnected");
                    return;
                }
                FotaStage stage = currentStage;
                if (stage == null) {
                    logger.d(TAG, "timer = LongPacketTimer: mCurrentStage is null ");
                    return;
                }
                if (stage.getRespTimeout() <= 0) {
                    break;
                }
                if (elapsed < longPacketWait) {
                    elapsed += 2;
                    continue;
                }
                waited = longPacketWait;
                int nextPacketCount = maxPendingCmds - currentStage.getWaitingRespCount();
                if (!currentStage.isCmdQueueEmpty() && nextPacketCount > 0) {
                    logger.d(TAG, "timer = LongPacketTimer next_pkt_cmd_count is " + nextPacketCount);
                    currentStage.pollCmdQueue();
                    logger.d(TAG, "LongPacketTimer: return");
                }
                break;
            }
            if (!stopped) {
                if (waited >= currentStage.getRespTimeout()) {
                    logger.d(TAG, "timer = LongPacketTimer: delay 1000 ms to retryAction");
                    new Handler(transportFactory.context.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            retryAction(FotaManager2.this);
                        }
                    }, 1000L);
                } else {
                    logger.d(TAG, "timer = LongPacketTimer: startRspTimer to retry");
                    isRunning();
                }
            }
            logger.d(TAG, "timer = LongPacketTimer: stopped");
        }
    }

    /**
     * Clears cancelRequested before starting CancelStep. Otherwise the packet handlers would
     * decline the cancel stage's own responses.
     */
    public final class CancelCmdTask extends TimerTask {
        @Override
        public final void run() {
            logger.d(TAG, "function = CancelTask:run()");
            Timer timer = cancelCmdTimer;
            FotaManager2.currentRole = DeviceRole2.AGENT;
            currentHost.setDeviceName("LorvevelFOTA");
            logger.d(TAG, "function = startSendCancelCmd()");
            cancelRequested = false;
            renewStageQueue();
            stageQueue.offer(new CancelStep(FotaManager2.this, resetOnCancel));
            startStageQueue();
            // The timer captured at the start is cancelled only after CancelStep has started. The
            // field is then cleared so the cancel paths see no pending cancel.
            if (timer != null) {
                timer.cancel();
            }
            cancelCmdTimer = null;
        }
    }

    /**
     * Fired by the response and retry timers; a stage that is already completed is left alone. A
     * stage with id 0x1C1C, logged as the transmit-interval query, is skipped instead of retried:
     * the timers stop and the next stage starts. If the queue is empty, currentStage becomes null
     * and no completion callback is raised. During a commit, a commitCounter above 3 fails the
     * commit with COMMIT_FAIL and reason byte 2. Everything else goes to retryAction.
     */
    public final class RetryTask extends TimerTask {
        @Override
        public final void run() {
            logger.d(TAG, "function = RetryTask: run()");

            if (currentStage != null && currentStage.isCompleted()) {
                return;
            }

            if (currentStage != null && currentStage.getRaceId() == 0x1C1C) {
                logger.d(TAG, "state = RACE_FOTA_QUERY_TRANSMIT_INTERVAL timeout; skip it!");
                stopRespTimers();
                cancelTransfer();
                FotaStage nextStage = stageQueue.poll();
                currentStage = nextStage;
                if (nextStage != null) {
                    notifyStatus("Started: " + nextStage.getClass().getSimpleName());
                    currentStage.start();
                }
                return;
            }

            if (commitInProgress) {
                logger.d(TAG, "state = mIsDoingCommit is true");
                logger.d(TAG, "variable = mCounterForRhoOrCommit: " + commitCounter);
                // Example: the fourth call to startSingleCommit or startTwsCommit leaves
                // commitCounter at 4, so the next timeout fails the commit instead of retrying.
                if (commitCounter > 3) {
                    commitInProgress = false;
                    FotaResult error = FotaResult.COMMIT_FAIL;
                    setErrorMessage(error.toString());
                    reportStatus(error);
                    sendErrorReport((byte)0x02);
                    return;
                }
            }
            retryAction(FotaManager2.this);
        }
    }
}
