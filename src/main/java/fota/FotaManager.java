/*
 * Drives a firmware update of one device, or of an agent and partner pair, by running a queue of
 * FotaStage steps over an AbstractHost link. The start methods fill mStagesQueue and call
 * startPollStageQueue to start the head stage. packetListener then hands each incoming packet to
 * mCurrentStage under mStateLock, and on completion polls the next stage, first pruning the queue
 * when the finished stage names stages to skip. Response, retry, long-packet, cancel and ping
 * timers run on their own threads and share these fields under mRespLock, mLongPacketLock and
 * mStateLock. connectionListener handles the disconnect and reconnect of a role switch (RHO) or
 * commit and resumes through ResetTask, while results go out to listeners and appListeners.
 */
package fota;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import com.lorvevel.liblogger.LorvevelLogger;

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
import config.DualFotaConfig;
import config.FotaFileInfo;
import lorvevel.linker.LorvevelLinker;
import mmi.flow.TwsStage;
import packet2.CommandPacket;
import device.DeviceRole2;
import worker.CancelStep;
import worker.ConnectStep;
import worker.FotaStage;
import worker.FotaStep;
import worker.PrepareStep;

/**
 * Every stage is built with this instance as an argument. Most fields are public and are changed
 * from host callbacks, Timer threads, the LongPacketTimer thread and main-looper Handler posts.
 */
public final class FotaManager implements FotaHost {
    public final LorvevelLogger logger = LorvevelLogger.getInstance();
    public LorvevelLinker connectionManager;
    /**
     * Receives outcome callbacks: progress, failure, completion, RHO and reboot. Null entries are
     * skipped when notifying.
     */
    public final List<FotaCallback> listeners = Collections
            .synchronizedList(new ArrayList<>());
    public AbstractHost host;

    /**
     * key1 carries the agent state and key2 the partner state, each as two bytes with the low byte
     * first. Both 0x0311 while the acting action is StartFota leads to TwsCommit. Only the agent
     * at 0x0311 with StartFota acting leads to RoleSwitch. Every other combination asks for
     * StartFota, which notifyDualAction2 ignores if StartFota is already acting.
     */
    @Override
    public final void storeKeys(byte[] key1, byte[] key2) {
        String strAgent = ByteUtil.toHexString("", key1);
        logger.d(TAG, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE agent state: " + strAgent);

        byte agentRole = DeviceRole2.AGENT.getId();
        // The 16-bit value is built low byte first: key1 {0x11, 0x03} gives 0x0311. notifyTwsState
        // ignores all three arguments.
        int raceType = ByteUtil.bytesToU16(key1[1], key1[0]);
        notifyTwsState(strAgent, raceType, agentRole);

        String strPartner = ByteUtil.toHexString("", key2);
        logger.d(TAG, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE partner state: " + strPartner);

        byte partnerRole = DeviceRole2.PARTNER.getId();
        int partnerRaceType = ByteUtil.bytesToU16(key2[1], key2[0]);
        notifyTwsState(strPartner, partnerRaceType, partnerRole);

        // The short takes the sign of the byte, but the 0xFF mask drops it: byte 0x91 becomes
        // short -111 and then 0x91 again.
        short state = key1[0];
        mAgentFotaState = state & 0xFF | (key1[1] & 0xFF) << 8;
        state = key2[0];
        mPartnerFotaState = state & 0xFF | (key2[1] & 0xFF) << 8;

        logger.d(TAG, "function = handleTwsQueriedStates()");
        logger.d(TAG, "state = mAgentFotaState: " + mAgentFotaState);
        logger.d(TAG, "state = mPartnerFotaState: " + mPartnerFotaState);

        // Both flags are cleared before the decision. isRunning is set again only on the
        // RoleSwitch branch, so a reconnect during that switch still goes on through ResetTask in
        // onHostInitialized.
        isRunning = false;
        isTwsCommit = false;
        if (mAgentFotaState == 0x0311) {
            if (mPartnerFotaState == 0x0311) {
                if (mActingDualAction == TwsStage.StartFota) {
                    notifyDualAction2(TwsStage.TwsCommit);
                } else {
                    notifyDualAction2(TwsStage.StartFota);
                }
            } else {
                if (mActingDualAction == TwsStage.StartFota) {
                    isRunning = true;
                    notifyDualAction2(TwsStage.RoleSwitch);
                } else {
                    notifyDualAction2(TwsStage.StartFota);
                }
            }

        } else {
            notifyDualAction2(TwsStage.StartFota);
        }

    }

    /**
     * Gets every packet from the host. It returns true when the packet was taken here, when the
     * lock could not be had, or after an exception. It returns false for packets outside the
     * current stage or after a device cancel.
     */
    public final HostDataListener packetListener = new HostDataListener() {
        @Override
        public final boolean onHostPacketReceived(byte[] packet) {
            try {
                // The lock is tried at once, then for up to 5000 ms. If both tries fail, the
                // packet is dropped and reported as taken.
                if (!mStateLock.tryLock() && !mStateLock.tryLock(5000, TimeUnit.MILLISECONDS))
                    return true;

                // Once the device has cancelled, every packet is refused until a start method
                // clears mIsDeviceCancelled.
                if (mIsDeviceCancelled) {
                    mIsDoingCommit = false;
                    mIsDoingRoleSwitch = false;
                    return false;
                }

                // The race id is read from bytes 4 and 5 with the low byte first, so
                // packet[4]=0x03 and packet[5]=0x1C give 0x1C03. The race type is byte 1.
                int raceId = ByteUtil.bytesToU16(packet[5], packet[4]);
                byte raceType = packet[1];

                // The RHO notice is checked before the checkRespFlag filter below, so it is seen
                // even while that filter is on.
                if (RhoDone(FotaManager.this, raceId, packet, raceType)) {
                    logger.d(TAG, "state = RHO Done");
                    stopRespTimers();
                    cancelTransfer();
                    // An RHO this manager asked for restarts the flow on a new ResetTask thread.
                    // Any other RHO stops the update, but the error report and the cancel run only
                    // while mIsErrorNotifying is set.
                    if (mIsDoingRoleSwitch) {
                        mIsDoingRoleSwitch = false;
                        logger.d(TAG, "state = continue FOTA");
                        startResetTask(FotaManager.this);
                        return true;
                    } else {
                        logger.e(TAG, "error = unexpected RHO; stop FOTA!");
                        mIsDoingCommit = false;
                        mIsDoingRoleSwitch = false;
                        if (mIsErrorNotifying) {
                            setErrorMessage("unexpected RHO");
                            reportStatus(FotaResult.UNEXPECTED_RHO);
                            if (mTimerSendCancelCmd != null) {
                                mTimerSendCancelCmd.cancel();
                                mTimerSendCancelCmd = null;
                                logger.d(TAG, "state = cancel mTimerSendCancelCmd");
                            }
                            setErrorMessage("Stopped unfinished FOTA stages");
                            host.setDeviceName("LorvevelFOTA");
                            // When mIsCancelFotaNow is already set, a cancel is pending and
                            // onHostInitialized or CancelTask will send it.
                            if (!mIsCancelFotaNow)
                                cancelFota2(isDualMode);
                        }

                        return false;
                    }
                }

                if (checkRespFlag) {
                    if ((packet[0] & 0x10) != 0x10) {
                        return false;
                    }
                }

                // A device-side cancel (type 0x5A, id 0x1C03) is answered and reported inside
                // isDeviceCancelFOTA. From then on, later packets are refused by the check above.
                if (isDeviceCancelFOTA(FotaManager.this, raceId, packet, raceType)) {
                    mIsDeviceCancelled = true;
                    mIsDoingCommit = false;
                    mIsDoingRoleSwitch = false;
                    stopRespTimers();
                    cancelTransfer();
                    host.setDeviceName("LorvevelFOTA");
                    return true;
                }

                if (mCurrentStage == null) {
                    logger.d(TAG, "state = mCurrentStage is null");
                    return false;
                }

                // Only packets the stage expects reach it. When parseResponse returns false, the
                // response timers are left running, so a duplicate does not reset the timeout.
                if (mCurrentStage.isExpectedResponse(raceId, raceType)) {
                    if (!mCurrentStage.parseResponse(raceId, raceType, packet)) {
                        logger.d(TAG, "state = may receive duplicate response; just skip it");
                        return true;
                    }
                    // A stage that stopped itself ends the whole update. It goes through the same
                    // cancel path a user cancel takes.
                    if (mCurrentStage.isStopped()) {
                        logger.d(TAG, "state = " + mCurrentStage.getClass().getSimpleName() + " isStopped");

                        stopRespTimers();
                        cancelTransfer();

                        if (mTimerSendCancelCmd != null) {
                            mTimerSendCancelCmd.cancel();
                            mTimerSendCancelCmd = null;
                            logger.d(TAG, "state = cancel mTimerSendCancelCmd");
                        }
                        setErrorMessage("Stopped unfinished FOTA stages");
                        host.setDeviceName("LorvevelFOTA");

                        if (!mIsCancelFotaNow)
                            cancelFota2(isDualMode);

                        return true;
                    }

                    // The response arrived, so the pending timeout or retry must not fire.
                    stopRespTimers();

                    mCurrentStage.isRespStatusSuccess();
                    // On a stage error the queue is cleared and an abort with state 1 is sent.
                    // mCurrentStage keeps pointing at the failed stage.
                    if (mCurrentStage.isErrorOccurred()) {
                        logger.d(TAG, "state = mCurrentStage isErrorOccurred");
                        cancelTransfer();

                        mCurrentStage.stop();

                        setErrorMessage(mCurrentStage.getErrorCode().toString());
                        reportStatus(mCurrentStage.getErrorCode());

                        host.setDeviceName("LorvevelFOTA");
                        sendAbortCmd((byte) 1);
                        mStagesQueue.clear();
                        return true;
                    }

                    int currentProgress = mCurrentStage.getCompletedTaskCount();
                    int totalTask = mCurrentStage.getTotalTaskCount();

                    // Only the erase, write and integrity stages map to a percentage; see
                    // getAgentProgressInfo.
                    notifyProgress(currentRole, mCurrentStage, currentProgress, totalTask);

                    if (mCurrentStage.isCompleted()) {
                        logger.d(TAG, "state = Completed: " + mCurrentStage.getClass().getSimpleName());
                        cancelTransfer();

                        String completedStage = mCurrentStage.getClass().getSimpleName();

                        // The skip type tells which queued stages the finished stage found
                        // unneeded. Its list holds stage instances, so only stages registered with
                        // addSkipStage are removed.
                        FotaStage.SkipType lSkipType = mCurrentStage.getSkipType();
                        logger.d(TAG, "variable = skipType: " + lSkipType.toString());

                        LinkedList<FotaStep> partitionList = null;
                        if (lSkipType != FotaStage.SkipType.None) {
                            partitionList = mCurrentStage.getSkipStages(lSkipType);
                            if (partitionList != null) {
                                partitionList.size();
                            }
                        }

                        // For example, in the dual flow a compareStep ending with Erase_stages
                        // removes six stages, from queryTwsStates through masterAuth. That leaves
                        // queryStates, masterMergeInfo, writeStep, the integrity and state stages,
                        // and commit. All_stages without a list reports INTERRUPTED and leaves the
                        // queue as it is, so the next stage still runs.
                        switch (lSkipType) {
                            case All_stages:
                                if (partitionList == null) {
                                    notifyInterrupted();
                                } else {
                                    mStagesQueue = regenStageQueue(lSkipType);
                                }
                                break;
                            case Compare_stages:
                            case Erase_stages:
                            case Program_stages:
                            case CompareErase_stages:
                            case Client_Erase_stages:
                            case WritePartnerStateCheckIntegrity_stages:
                                mStagesQueue = regenStageQueue(lSkipType);
                                break;
                            // For this type the queue is rebuilt only when the finished stage has
                            // a list for it. Stages without one leave the queue untouched.
                            case Sinlge_StateUpdate_stages:
                                if (partitionList != null) {
                                    mStagesQueue = regenStageQueue(lSkipType);
                                }
                                break;
                            default:
                                break;
                        }

                        // The next stage starts at once. An empty queue means the flow is done, so
                        // appListeners get onStagesCompleted and isRunning is cleared.
                        mCurrentStage = mStagesQueue.poll();
                        if (mCurrentStage != null) {
                            String stageStatus = "Started: " + mCurrentStage.getClass().getSimpleName();
                            notifyStageStarted(stageStatus);
                            mCurrentStage.start();
                        } else {
                            notifyAppListenerCompleted(FotaManager.this, "Completed:" + completedStage);
                            isRunning = false;
                        }
                        host.setDeviceName("LorvevelFOTA");

                    } else {
                        // The raceType is passed on as the response id that
                        // actionAfterStageNotCompleted compares with the stage's response type.
                        actionAfterStageNotCompleted(FotaManager.this, raceType);
                    }
                    return true;
                }
                return false;

            } catch (Exception ex) {
                logger.e(ex);
            } finally {
                // The lock is released only if this thread got it, since both tryLock calls may
                // have failed.
                if (mStateLock.isHeldByCurrentThread())
                    mStateLock.unlock();
            }
            return true;
        }

        @Override
        public final void onHostScheduleTimeout(TxScheduler.TxData txData) {
            if (mCurrentStage != null) {
                if (isLongPacketMode) {
                    resetState();
                } else {
                    isRunning();
                }
            }
        }
    };
    /**
     * Follows the link state. A role switch or commit makes the device drop and come back, and
     * these callbacks decide whether that means resume, reboot or error.
     */
    public final HostStateListener connectionListener = new HostStateListener() {
        @Override
        public final void onHostInitialized() {
            logger.d(TAG, "function = onHostInitialized()");

            if (mIsCancelFotaNow) {
                startSendCancelCmd2();
                mIsCancelFotaNow = false;
                mIsDoingRoleSwitch = false;
                isRunning = false;
                return;
            }

            if ((isTwsCommit && mIsDoingCommit)
                    || mIsDoingRoleSwitch
                    || isRunning) {
                if (mIsDoingRoleSwitch) {
                    notifyRoleChanged();
                }
                startResetTask(FotaManager.this);

            }
            // Cleared in every non-cancel case, so a later disconnect is not taken for another
            // role switch.
            mIsDoingRoleSwitch = false;
        }

        @Override
        public final void onHostConnected() {
            logger.d(TAG, "function = onHostConnected()");
            // The protocol mode is set before init is called.
            host.setMode(Transport.Protocol.H4);
            host.init();
        }

        @Override
        public final void onHostDisconnected() {
            logger.d(TAG, "function = onHostDisconnected()");
            stopPingTimerTask();
            stopRespTimers();
            cancelTransfer();
            // mCurrentStage is reset only when a queue exists.
            if (mStagesQueue != null) {
                logger.d(TAG, "state = clear mStagesQueue");
                mStagesQueue.clear();
                mCurrentStage = null;
            }
            logger.d(TAG, "variable = mIsDoingRoleSwitch: " + mIsDoingRoleSwitch);
            logger.d(TAG, "variable = mIsDoingCommit: " + mIsDoingCommit);
            if (mIsDoingCommit) {
                for (FotaCallback cb : listeners) {
                    if (cb != null)
                        cb.onDeviceRebooted();
                }
                if (isTwsCommit) {
                    host.reopen();
                } else {
                    isRunning = false;
                }
            } else if (mIsDoingRoleSwitch) {
                logger.d(TAG, "function = notifyRHO");
                for (FotaCallback cb : listeners) {
                    if (cb != null)
                        cb.onRhoStarted();
                }

                host.reopen();
            } else if (isRunning) {
                isRunning = false;
                // The static response filter is turned off so a later session starts unfiltered.
                checkRespFlag = false;
                notifyError(FotaResult.ABNORMALLY_DISCONNECTED);
            }
        }

        @Override
        public final void onHostWaitingConnectable() {
        }

        @Override
        public final void onHostError(int errorCode) {
            logger.d(TAG, "function = onHostError(" + errorCode + ")");
            isRunning = false;
            setErrorMessage("Connection Error: " + errorCode);
        }


    };
    /**
     * A copy of mAgentIsRight taken when a role switch starts. setCommitting compares the new side
     * against it to detect that the roles changed.
     */
    public boolean wasAgentRight;
    /**
     * Set when the device cancels the update. It makes packetListener refuse packets until a start
     * or query method clears it.
     */
    public boolean mIsDeviceCancelled;
    /**
     * Set by cancelFota2 during a role switch. It defers the cancel until onHostInitialized and
     * keeps CancelTask and packetListener from sending one meanwhile.
     */
    public boolean mIsCancelFotaNow;
    public Timer mTimerSendCancelCmd;
    /**
     * Set from the RoleSwitch post until the RHO notice, a side change in setCommitting, an abort
     * or a reconnect clears it.
     */
    public boolean mIsDoingRoleSwitch;
    /**
     * Set by the commit starters. While set, cancelFota2 returns at once and a disconnect counts
     * as a device reboot.
     */
    public boolean mIsDoingCommit;
    /**
     * Set through setWaiting. It selects the LongPacketTimer path over the plain response timer,
     * and isDoingCommit returns it.
     */
    public boolean isLongPacketMode;
    public Timer mTimerForRspTimeout;
    public Timer mTimerForRetryTask;
    /**
     * Delay before RetryTask runs when a stage still waits but has no command left to send.
     */
    public final int mRetryInterval = 9000;// ms
    /**
     * LongPacketTimer adds 2 per 2 ms sleep. So 3500 means it waits at least about 3.5 s, around
     * 1750 sleeps, before treating the long packet as unanswered.
     */
    public final int mMaxRespCountForLongPacket = 3500;// ms
    public LongPacketTimer mTimerForLongPacket;
    /**
     * mStateLock guards packet handling and the ping timer, mRespLock the response and retry
     * timers, and mLongPacketLock the LongPacketTimer. Each is tried at once and then with a
     * timeout, and if that fails the guarded work is silently skipped.
     */
    public final ReentrantLock mStateLock = new ReentrantLock();
    public final ReentrantLock mRespLock = new ReentrantLock();
    public final ReentrantLock mLongPacketLock = new ReentrantLock();
    private static final int CANCEL_INTERVAL = 2000;// ms
    private static final String TAG = "AirohaFotaMgr1568";
    private static final String TAG_SEC = ""; //Secondary TAG
    /**
     * Null until the first renewStageQueue2. It is then replaced by a new ConcurrentLinkedQueue on
     * every renew or regenStageQueue, so other code must not keep a reference to an old queue.
     */
    public Queue<FotaStage> mStagesQueue;
    /**
     * The stage whose responses packetListener handles and whose timeout the timers use. Many
     * threads read it without a lock.
     */
    public FotaStage mCurrentStage;
    /**
     * Stored and returned through setStage and getStage; the flow in this class does not branch on
     * it.
     */
    public FotaStage.SkipType mSkipType;
    /**
     * 0xFFFF until handleResponse or storeKeys stores a queried state. The commit result is judged
     * from the two partner-pair values.
     */
    public int mAgentHistoryState = 0xFFFF;
    public int mAgentFotaState = 0xFFFF;
    public int mPartnerFotaState = 0xFFFF;
    /**
     * Chooses the dual or single query, the role byte of the cancel and ping steps, and the abort
     * status. cancelFota2 overwrites it with its argument.
     */
    public boolean isDualMode = false;
    /**
     * Volatile because timer, Handler and host threads read it. The isRunning() method of the same
     * name does something else: it starts the response timer.
     */
    public volatile boolean isRunning;
    public Timer mPingTimer;
    public PingTask mPingTask;
    public PowerManager.WakeLock wakeLock;
    /**
     * The TWS action in progress. notifyDualAction2 and storeKeys branch on it, and progress is
     * reported only while it is StartFota or TwsCommit.
     */
    public TwsStage mActingDualAction = TwsStage.UNKNOWN;
    /**
     * Read here only by notifyProgress, where StartFota also lets progress through.
     */
    public mmi.flow.FotaStage mFotaStage = mmi.flow.FotaStage.UNKNOWN;
    public boolean mAgentIsRight = false;
    /**
     * Raised by each RoleSwitch post and each commit start. Above 3, RetryTask and the RoleSwitch
     * post fail with RHO_FAIL or COMMIT_FAIL.
     */
    public int mRetryCountForRhoAndCommit = 0;
    /**
     * A negative value leaves the battery steps out of the query and commit queues. getAttempts
     * returns it, and the commit starters replace it with their argument.
     */
    public int deviceBatteryThrd = 50;
    /** The start mode (protocol version) and whether an adaptive update was allowed, as the control set them. */
    public int protocolVersion;
    public boolean isAdaptive;
    /**
     * Set by the control when it starts an update, and whether the image transfer has begun
     * (cleared at the start); this engine's flow reads neither.
     */
    public boolean isStarted;
    public boolean isTransferStarted;
    public LinkedList<FotaAgentListener> appListeners;
    public int partResp;
    public int respTimeout;
    /**
     * When false, notifyDualAction2 still records the action but posts nothing, so no StartFota,
     * commit or role switch work starts.
     */
    public boolean flashOperationAllowed = true;
    public String agentStateText;
    /**
     * Read when StartFota runs after its one-second delay. A null path logs and skips the update,
     * and it is cleared when a TWS commit finishes.
     */
    public String agentFilePath;
    /**
     * Cleared by both state handlers. When set, a disconnect during commit reopens the link and
     * onHostInitialized resumes.
     */
    public boolean isTwsCommit;
    public byte commandId = -1;
    public boolean connected = false;
    public int mStep = 1;
    /**
     * While set, only packets with bit 0x10 of byte 0 are read.
     */
    public static boolean checkRespFlag;

    public FotaFileInfo agentConfig = new FotaFileInfo();
    /**
     * Opened on the same file as agentInputStream by startDualFotaExt and returned by
     * openInputStream.
     */
    public InputStream partnerInputStream;

    public DualFotaConfig partnerConfig = new DualFotaConfig();

    /**
     * Returned by getPacketSize and replaced by setPacketSize.
     */
    public int transmitInterval = 255;
    public InputStream agentInputStream;

    public int maxResponseSize = 255;
    /**
     * Returned by getFileSize. LongPacketTimer subtracts the stage's waiting-response count from
     * it to decide whether another long packet may be sent.
     */
    public int attemptCount = 1;
    /**
     * Gates the unexpected-RHO report in packetListener. notifyError and a finished commit clear
     * it.
     */
    public boolean mIsErrorNotifying = false;

    /**
     * Static, so setRole on any instance changes the role every instance reports with progress.
     */
    public static DeviceRole2 currentRole = DeviceRole2.AGENT;
    public final ConnectionParams connectionParams;
    public final Context appContext;
    public String deviceAddress;
    /**
     * Static value 512 * 1024 = 524288, copied into FotaStep.chunkSize by startDualFotaExt.
     */
    public static int chunkSize = 512 * 1024;

    /**
     * Takes the context from the linker and registers both listeners on the host for the given
     * address. If the linker has no host for it, host stays null and nothing is registered.
     */
    public FotaManager(LorvevelLinker connectionManager, ConnectionParams connectionParams) {
        appContext = connectionManager.context;
        this.connectionManager = connectionManager;
        appListeners = new LinkedList<>();
        this.connectionManager = connectionManager;
        this.connectionParams = connectionParams;
        connectDevice(connectionParams.address);
    }

    @Override
    public final byte getCommandId() {
        return commandId;
    }

    @Override
    public final void setRole(DeviceRole2 role) {
        FotaManager.currentRole = role;
    }

    @Override
    public final void setProgress(int value) {
        this.partResp = value;
    }

    // starts the response timeout timer of the current stage
    @Override
    public final boolean isRunning() {
        LorvevelLogger l = LorvevelLogger.getInstance();
        if (mCurrentStage != null) {
            int timeout = mCurrentStage.getRespTimeout();
            try {
                if (mRespLock.tryLock() || mRespLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                    stopRespTimers();
                    l.d(TAG, "timer = startRespTimer(" + timeout + ")");
                    mTimerForRspTimeout = new Timer();
                    mTimerForRspTimeout.schedule(new RetryTask(), timeout);
                }
            } catch (Exception ex) {
                l.e(ex);
            } finally {
                if (mRespLock.isHeldByCurrentThread())
                    mRespLock.unlock();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void reportStatus(FotaResult errorCode) {
        LorvevelLogger l = LorvevelLogger.getInstance();
        l.d(TAG, "function = notifyErrorCode");
        notifyError(errorCode);
    }

    @Override
    public final FotaStage.SkipType getStage() {
        return mSkipType;
    }

    @Override
    public final void setStage(FotaStage.SkipType data) {
        mSkipType = data;
    }

    @Override
    public final void sendPacket(byte[] resp) {

        String partnerAddress = ByteUtil.bytesToString(resp);

        for (FotaAgentListener listener : appListeners) {
            if (listener != null)
                listener.onAgentAddressReceived(
                        DeviceRole2.PARTNER.getId(), partnerAddress);
        }
    }

    @Override
    public final void handleResponse(byte[] resp) {
        byte agentRole;
        LorvevelLogger logger2 = LorvevelLogger.getInstance();
        String tag = TAG_SEC;

        agentRole = DeviceRole2.AGENT.getId();

        String stateText = ByteUtil.toHexString("", resp);
        logger2.d(tag, "fota_step = agent state: " + stateText);

        int raceType = ByteUtil.bytesToU16(resp[1], resp[0]);
        notifyTwsState(stateText, raceType, agentRole);

        short state = resp[0];
        mAgentHistoryState = state & 0xFF | (resp[1] & 0xFF) << 8;

        logger2.d(TAG, "function = handleQueriedStates()");
        logger2.d(TAG, "state = historyState: " + mAgentHistoryState);

        isRunning = false;
        isTwsCommit = false;
        // The state is copied into a final local so the posted task keeps this value even if a
        // later query overwrites the field.
        final int fotaState = mAgentHistoryState;
        new Handler(connectionManager.context
                        .getMainLooper())
                .postDelayed(
                        new FotaActionTask(FotaManager.this, fotaState), 1000
                );
    }

    // starts the long packet timer
    @Override
    public final void resetState() {
        LorvevelLogger logger2 = LorvevelLogger.getInstance();
        try {
            // The previous timer is cancelled before the new one is made, so only one
            // LongPacketTimer is tracked. If the lock cannot be had, no timer starts.
            if (mLongPacketLock.tryLock() || mLongPacketLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                cancelTransfer();
                mTimerForLongPacket = new LongPacketTimer();
                mTimerForLongPacket.start();
                logger2.d(TAG, "timer = new LongPacketTimer start()");
            }
        } catch (Exception ex) {
            logger2.e(ex);
        } finally {
            if (mLongPacketLock.isHeldByCurrentThread())
                mLongPacketLock.unlock();
        }
    }

    /**
     * A thread that waits in 2 ms steps for a long-packet response. It then either sends the next
     * queued long packet and restarts the response timer, or schedules a retry.
     */
    public final class LongPacketTimer extends Thread {
        public volatile boolean stopRequested = false;

        @Override
        public final void interrupt() {
            LorvevelLogger l = LorvevelLogger.getInstance();
            l.d(TAG, "timer = LongPacketTimer: interrupt()");
            stopRequested = true;
        }

        @Override
        public final void run() {
            super.run();
            int count = 0;
            int respCount = 0;
            LorvevelLogger l = LorvevelLogger.getInstance();
            l.d(TAG, "timer = LongPacketTimer: run()");
            // A return leaves with no follow-up: on stop, disconnect or no stage. A break leaves
            // into the retry or timer decision below.
            while (!stopRequested) {
                try {
                    Thread.sleep(2);
                } catch (Exception ex) {
                    l.e(ex);
                }
                if (stopRequested)
                {
                    l.d(TAG, "timer = LongPacketTimer: return");
                    return;
                }

                if (!host.isConnected()) {
                    l.d(TAG, "timer = LongPacketTimer: disconnected");
                    return;
                }

                if (mCurrentStage == null) {
                    l.d(TAG, "timer = LongPacketTimer: mCurrentStage is null ");
                    return;
                }

                // A timeout of zero or less skips the wait with respCount 0. Then 0 >= timeout
                // holds, and retryAction is posted after 1000 ms.
                if (mCurrentStage.getRespTimeout() <= 0) {
                    break;
                }
                if (count < mMaxRespCountForLongPacket) {
                    // keep waiting resp...
                    count += 2;
                    continue;
                }
                // resp doesn't come back within mMaxRespCountForLongPacket
                respCount += mMaxRespCountForLongPacket;

                // With attemptCount 1 and no response pending, 1 - 0 = 1 > 0, so the next queued
                // command goes out. Either way the loop ends here.
                int nextLongPacketCount = attemptCount
                        - mCurrentStage.getWaitingRespCount();
                if (!mCurrentStage.isCmdQueueEmpty()
                        && nextLongPacketCount > 0) {
                    l.d(TAG, "timer = LongPacketTimer next_pkt_cmd_count is " + nextLongPacketCount);
                    mCurrentStage.pollCmdQueue();
                    l.d(TAG, "LongPacketTimer: return");
                }
                break;
            }

            // respCount is 3500 after a full wait. With a stage timeout of 3000, 3500 >= 3000 and
            // a retry is posted after 1000 ms. With 5000, the response timer is started instead
            // and RetryTask runs 5000 ms later.
            if (!stopRequested) {
                if (respCount >= mCurrentStage.getRespTimeout()) {
                    // Response timeout, retry current Cmd ...
                    l.d(TAG, "timer = LongPacketTimer: delay 1000 ms to retryAction");
                    new Handler(connectionManager.context
                            .getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            retryAction(FotaManager.this);
                        }
                    }, 1000);

                } else {
                    l.d(TAG, "timer = LongPacketTimer: startRspTimer to retry");
                    isRunning();
                }
            }
            l.d(TAG, "timer = LongPacketTimer: stopped");
        }
    }

    @Override
    public final void setPacketSize(int size) {
        transmitInterval = size;
    }

    @Override
    public final void setBlockSize(int size) {
        maxResponseSize = size;
    }

    @Override
    public final void setFlashAllowed(boolean isAllowed) {
        flashOperationAllowed = isAllowed;
    }

    @Override
    public final void sendCommand(byte responseId, short count) {
        LorvevelLogger l = LorvevelLogger.getInstance();
        String s = String.format(Locale.US, "function = notifyTransmitInterval(%02X, %d)",
                responseId,
                count);
        l.d(TAG, s);
        if (isLongPacketMode)
            FotaStep.transmitInterval = count;
        for (FotaAgentListener listener : appListeners) {
            if (listener != null)
                listener.onTransmitIntervalChanged();
        }
    }

    @Override
    public final void setWaiting(boolean isLongPacketMode) {
        this.isLongPacketMode = isLongPacketMode;
    }

    @Override
    public final void setErrorMessage(String error) {
        String errorMessage = "fota_step = Error, error = " + error;
        logger.d("", errorMessage);
        for (FotaAgentListener listener : appListeners) {
            if (listener != null)
                listener.onErrorMessage();
        }
    }

    // stops the long packet timer
    @Override
    public final void cancelTransfer() {
        LorvevelLogger l = LorvevelLogger.getInstance();
        try {
            // Only a timer that is still alive is stopped and dropped. A finished thread stays
            // referenced until resetState replaces it.
            if (mLongPacketLock.tryLock() || mLongPacketLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                if (mTimerForLongPacket != null) {
                    if (mTimerForLongPacket.isAlive()) {
                        mTimerForLongPacket.interrupt();
                        mTimerForLongPacket = null;
                        l.d(TAG, "mTimerForLongPacket = null");
                    }
                }
            }
        } catch (Exception ex) {
            l.e(ex);
        } finally {
            if (mLongPacketLock.isHeldByCurrentThread())
                mLongPacketLock.unlock();
        }
    }

    @Override
    public final void setCommitting(boolean isAgentRHS) {
        LorvevelLogger l = LorvevelLogger.getInstance();
        mAgentIsRight = isAgentRHS;
        if (mIsDoingRoleSwitch) {
            if (wasAgentRight != isAgentRHS) {
                mIsDoingRoleSwitch = false;
                notifyRoleChanged();
            }
        }
        l.d(TAG, "function = notifyAgentIsRight(" + isAgentRHS + ")");
        for (FotaAgentListener listener : appListeners) {
            if (listener != null)
                listener.onAgentChannelReceived(isAgentRHS);
        }
    }

    @Override
    public final void setTimeout(int time) {
        this.respTimeout = time;
    }

    @Override
    public final int getTimeout() {
        return respTimeout;
    }

    @Override
    public final FotaFileInfo getFileInfo() {
        return agentConfig;
    }

    @Override
    public final DualFotaConfig getDualConfig() {
        return partnerConfig;
    }

    @Override
    public final int getFileSize() {
        return this.attemptCount;
    }

    @Override
    public final void setResponseCode(byte responseCode) {
        this.commandId = responseCode;
    }

    @Override
    public final int getProgress() {
        return this.partResp;
    }

    @Override
    public final InputStream openInputStream() {
        return partnerInputStream;
    }

    @Override
    public final InputStream getInputStream() {
        return agentInputStream;
    }

    @Override
    public final void onFotaFinished() {
    }

    @Override
    public final void abortFota() {
    }

    /**
     * A commit or role switch step was answered: the response timer, with the step's timeout,
     * now waits for the disconnect or the RHO notice.
     */
    @Override
    public final void onDelayComplete() {
        isRunning();
    }

    @Override
    public final AbstractHost getHost() {
        return host;
    }

    @Override
    public final void notifyBatteryStatus(byte deviceRole, int batteryLevel) {
        LorvevelLogger l = LorvevelLogger.getInstance();
        l.d(TAG, "function = notifyBatteryStatus(" + ByteUtil.byteToHex(deviceRole) + "; " + batteryLevel + ")");
        for (FotaAgentListener listener : appListeners) {
            if (listener != null)
                listener.onBatteryReceived();
        }
    }

    @Override
    public final int getBlockSize() {
        return this.maxResponseSize;
    }

    @Override
    public final int getPacketSize() {
        return transmitInterval;
    }

    @Override
    public final int getAttempts() {
        LorvevelLogger l = LorvevelLogger.getInstance();
        String str = "function = getBatteryThrd()";
        l.d(TAG, str);
        l.d(TAG, "variable = mBatteryThrd: " + deviceBatteryThrd);
        return deviceBatteryThrd;
    }

    @Override
    public final ReentrantLock getLock() {
        return this.mStateLock;
    }

    @Override
    public final boolean isDoingCommit() {
        return this.isLongPacketMode;
    }

    @Override
    public final void writeData(byte[] key) {
        agentStateText = ByteUtil.bytesToString(key);
        for (FotaAgentListener listener : appListeners) {
            if (listener != null)
                listener.onAgentAddressReceived(
                        DeviceRole2.AGENT.getId(), agentStateText);
        }
    }

    /**
     * Sends type 0x5A, id 0x1C03 with payload {7, status, mState}; status is 1 for single and 3
     * for dual. mState is 1 after a stage error and 2 after a retry, commit or RHO failure. The
     * RHO and commit flags are cleared first so the coming disconnect is not taken for either.
     */
    public final void sendAbortCmd(byte mState) {
        int status = 1;
        if (this.isDualMode)
            status = 3;

        mIsDoingRoleSwitch = false;
        mIsDoingCommit = false;
        byte abortCommand = (byte) 0x5A;
        byte moduleId = 0x7;
        CommandPacket command = new CommandPacket(abortCommand, 0x1C03, new byte[]{moduleId, (byte) status, mState});
        host.writePacket(command.getRaw((byte) 0));
    }

    @Override
    public final boolean isAgentRight() {
        return mAgentIsRight;
    }

    @Override
    public final boolean isConnected() {
        return connected;
    }

    /**
     * Matches type 0x5A, id 0x0900 and a module id of 20, read from bytes 6 and 7 low byte first.
     * Only a zero result in byte 8 counts as done and fires onRhoCompleted. Byte 9, the agent
     * channel, is only logged.
     */
    public static boolean RhoDone(FotaManager fota, int raceId, byte[] packet, int raceType) {
        short RACE_START_LORVEVEL_RHO = (short) (0x0900);
        boolean isRhoDone = false;
        final int RACE_TYPE_LORVEVEL_RHO = (0x5A);

        if (raceType == RACE_TYPE_LORVEVEL_RHO) {
            if (raceId == RACE_START_LORVEVEL_RHO) {
                short moduleInfo = ByteUtil.bytesToShort(packet[7], packet[6]);

                LorvevelLogger logger2 = fota.logger;
                final short RHO_MODULE_ID = 20;

                if (moduleInfo != RHO_MODULE_ID) {
                    logger2.d(TAG, "state = module is not " + RHO_MODULE_ID);
                    return false;
                }
                byte result = packet[8];
                byte agentChannel = packet[9];

                logger2.d(TAG,
                        "notify = RhoDone, race_id = 0x" + String.format("%04X", raceId & 0xFFFF)
                                + ", race_type = 0x"
                                + ByteUtil.byteToHex((byte) raceType)
                                + ", variable = result: " + ByteUtil.byteToHex(result)
                                + "; agentChannel: "
                                + ByteUtil.byteToHex(agentChannel));

                if (result == 0) {
                    fota.notifyRoleChanged();
                    isRhoDone = true;
                }
            }
        }
        return isRhoDone;
    }

    /**
     * ResetTask runs on its own new thread, off the host callback and timer threads.
     */
    public static void startResetTask(FotaManager fota) {
        Thread t = new Thread(new ResetTask(fota));
        t.start();
    }

    /**
     * Matches type 0x5A, id 0x1C03, with sender, recipient and reason in bytes 6 to 8. It confirms
     * with type 0x5B and payload {0}, stops the current stage and clears the queue. It then echoes
     * all three bytes with type 0x5D and reports a result chosen by reason: 0 to 4 are named
     * cases, anything else is an unknown reason.
     */
    public static boolean isDeviceCancelFOTA(FotaManager fota, int raceId, byte[] packet,
                                             int raceType) {
        final byte RACE_TYPE_LORVEVEL_RHO = 0x5A;
        final short RACE_CMD_CANCEL_FOTA = (short) (0x1C03);
        boolean isDeviceCancel = false;
        if (raceType == RACE_TYPE_LORVEVEL_RHO) {
            if (raceId == RACE_CMD_CANCEL_FOTA) {
                byte sender = packet[6];
                byte reciver = packet[7];
                byte reason = packet[8];
                String str = String.format("sender:%02X; recipient:%02X; reason:%02X",
                        sender,
                        reciver,
                        reason);
                fota.logger.d(TAG, "notify = Device Cancel FOTA, race_id = 0x" + String.format("%04X", raceId & 0xFFFF) + ", race_type = 0x" + ByteUtil.byteToHex((byte) raceType) + ", variable = " + str);
                fota.setErrorMessage(str);

                // send back confirm
                CommandPacket command = new CommandPacket((byte) 0x5b, 0x1C03, new byte[]{0x0});
                fota.host.writePacket(command.getRaw((byte) 0));

                if (fota.mCurrentStage != null) {
                    fota.mCurrentStage.stop();
                }
                fota.mStagesQueue.clear();

                // resp to device
                command = new CommandPacket((byte) 0x5D, 0x1C03, new byte[]{sender, reciver, reason});
                fota.host.writePacket(command.getRaw((byte) 0));

                //report
                if (reason == 0x0) {
                    fota.reportStatus(FotaResult.DEVICE_CANCELLED);
                } else if (reason == 0x01) {
                    fota.reportStatus(FotaResult.Device_Cancelled_FOTA_FAIL);
                } else if (reason == 0x02) {
                    fota.reportStatus(FotaResult.Device_Cancelled_FOTA_TIMEOUT);
                } else if (reason == 0x03) {
                    fota.reportStatus(FotaResult.Device_Cancelled_PartnerLoss);
                } else if (reason == 0x04) {
                    fota.reportStatus(FotaResult.Device_Cancelled_FOTA_NOT_ALLOWED);
                } else {
                    fota.reportStatus(FotaResult.FotaCanceled_ByDevice_UnKnownReason);
                }
                isDeviceCancel = true;
            }
        }
        return isDeviceCancel;
    }

    /**
     * A stage with no command left waits 9000 ms for RetryTask; this timer is set without
     * mRespLock. In long-packet mode the next command is sent only once no response is pending.
     * Otherwise it is sent only when the packet's type equals the stage's response type.
     */
    public static void actionAfterStageNotCompleted(FotaManager fota, int respId) {
        LorvevelLogger l = fota.logger;
        String s = "function = actionAfterStageNotCompleted(" + respId + ")";
        l.d(TAG, s);
        if (fota.mCurrentStage.isCmdQueueEmpty()) {
            l.d(TAG, "state = mCurrentStage isCmdQueueEmpty");
            fota.mTimerForRetryTask = new Timer();
            fota.mTimerForRetryTask.schedule(fota.new RetryTask(),
                    fota.mRetryInterval);

        } else {
            if (fota.isLongPacketMode) {
                l.d(TAG, "state = LongPacketMode");
                if (fota.mCurrentStage.getWaitingRespCount() == 0) {
                    /*
                     * Long packet resp have been back. No waiting_resp_count. send next cmd
                     */
                    fota.cancelTransfer();
                    l.d(TAG, "state = send next LongPacket cmd");
                    fota.mCurrentStage.pollCmdQueue();

                } else {
                    l.d(TAG, "state = WaitingRespCount= " + fota.mCurrentStage.getWaitingRespCount());
                }
            } else {
                if (respId == fota.mCurrentStage.getRespType()) {
                    l.d(TAG, "state = send next cmd");
                    fota.mCurrentStage.pollCmdQueue();
                }
            }
        }
    }

    /**
     * Every flow starts with this, so no stage of an earlier flow survives into the new one.
     */
    public final void renewStageQueue2() {
        LorvevelLogger l = LorvevelLogger.getInstance();
        l.d(TAG, "function = renewStageQueue()");
        if (mStagesQueue != null)
            mStagesQueue.clear();
        mStagesQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Drains mStagesQueue into a new queue, leaving out the stages on the skip list. The match
     * uses contains, so the same instances registered by addSkipStage are dropped. A null list
     * returns the current queue unchanged, so no stage is dropped.
     */
    public final Queue<FotaStage> regenStageQueue(FotaStage.SkipType fotaState) {
        LorvevelLogger l = LorvevelLogger.getInstance();
        String s = "function = reGenStageQueue(" + fotaState + ")";
        l.d(TAG, s);
        ConcurrentLinkedQueue<FotaStage> queue = new ConcurrentLinkedQueue<>();
        LinkedList<FotaStep> list = mCurrentStage.getSkipStages(fotaState);
        if (list == null) {
            return mStagesQueue;
        }
        while (mStagesQueue.size() > 0) {
            FotaStage message = mStagesQueue.poll();
            if (!list.contains(message)) {
                queue.add(message);
            }
        }
        return queue;
    }

    /**
     * Every caller in this class queues at least one stage first. The first stage gets no
     * onStatusChanged, unlike the stages polled later.
     */
    public final void startPollStageQueue() {
        LorvevelLogger logger2 = LorvevelLogger.getInstance();
        logger2.d(TAG, "function = startPollStagetQueue()");
        isRunning = true;
        mStagesQueue.size();

        mCurrentStage = mStagesQueue.poll();
        mCurrentStage.start();
    }

    /**
     * Cancels both the response-timeout and retry timers, so a late response and a pending retry
     * cannot both act. It does nothing if mRespLock is not obtained within 3000 ms.
     */
    public final void stopRespTimers() {
        LorvevelLogger l = LorvevelLogger.getInstance();
        try {
            if (mRespLock.tryLock() || mRespLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                if (mTimerForRetryTask != null) {
                    mTimerForRetryTask.cancel();
                    mTimerForRetryTask = null;
                    l.d(TAG, "timer = cancel mTimerForRetryTask");
                }
                if (mTimerForRspTimeout != null) {
                    mTimerForRspTimeout.cancel();
                    mTimerForRspTimeout = null;
                    l.d(TAG, "timer = cancel mTimerForRspTimeout");
                }
            }
        } catch (Exception ex) {
            l.e(ex);
        } finally {
            if (mRespLock.isHeldByCurrentThread())
                mRespLock.unlock();
        }
    }

    /**
     * Erase stages count from agentTotal and write stages from partnerTotal. Tasks left out by a
     * resumed stage count as done: with agentTotal 60 and a stage total of 20, 5 done gives (60 -
     * 20 + 5) / 60 of the span. The last branch is reached only by CheckIntegrityStep, since other
     * stages return early.
     */
    public final void notifyProgress(DeviceRole2 currentRole, FotaStage currentStage, int lCurrentProgress, int totalTask) {
        ProgressInfo progressInfo = getAgentProgressInfo(currentStage);
        if (progressInfo.percentStart < 0) {
            return;
        }

        float currentTotalProgress;
        if (currentStage instanceof app.fota.tws.EraseFlashStep) {
            currentTotalProgress = progressInfo.percentStart + (FotaStep.agentTotal - totalTask + lCurrentProgress) / (float) FotaStep.agentTotal * progressInfo.percentSpan;

        } else if (currentStage instanceof app.fota.tws.WriteFlashStep) {
            // With agentTotal 60 and partnerTotal 40, a write stage spans 60 to 99. 20 of 40 done
            // gives 60 + 20 / 40 * 39 = 79.5, reported as 79.
            currentTotalProgress = progressInfo.percentStart + (FotaStep.partnerTotal - totalTask + lCurrentProgress) / (float) FotaStep.partnerTotal * progressInfo.percentSpan;

        } else if (currentStage instanceof EraseFlashStep) {
            currentTotalProgress = progressInfo.percentStart + (FotaStep.agentTotal - totalTask + lCurrentProgress) / (float) FotaStep.agentTotal * progressInfo.percentSpan;

        } else if (currentStage instanceof WriteFlashStep) {
            currentTotalProgress = progressInfo.percentStart + (FotaStep.partnerTotal - totalTask + lCurrentProgress) / (float) FotaStep.partnerTotal * progressInfo.percentSpan;
        } else {
            currentTotalProgress = progressInfo.percentStart + lCurrentProgress / (float) totalTask * progressInfo.percentSpan;
        }

        String s = "state = over-all progress: " + (int) currentTotalProgress + "; " + currentStage.getClass().getSimpleName();
        logger.d(TAG, s);
        // Progress is reported only during StartFota or TwsCommit, so query, cancel and ping
        // stages stay silent.
        if (mActingDualAction == TwsStage.StartFota
                || mActingDualAction == TwsStage.TwsCommit
                || mFotaStage == mmi.flow.FotaStage.StartFota) {
            for (FotaCallback cb : listeners) {
                if (cb != null)
                    cb.onProgressChanged((int) currentTotalProgress, currentRole);
            }
        }
    }

    /**
     * Sends onFailed(INTERRUPTED) while the stage queue keeps running.
     */
    public final void notifyInterrupted() {
        String s = "function = notifyAppListenerInterrupted, variable = Interrupted: all partitions are the same, skip the other stages.";
        logger.d(TAG, s);
        for (FotaCallback cb : listeners) {
            if (cb != null)
                cb.onFailed(FotaResult.INTERRUPTED);
        }
    }

    /**
     * The agent share is agentTotal / (agentTotal + partnerTotal) * 100: 60 and 40 give 60. Erase
     * maps to 0 to 60, write to 60 plus 39, and integrity to 99 plus 1. With agentTotal 20 or less
     * the share is 0: erase gets -1 and is not reported, while write spans 0 to 99.
     */
    private ProgressInfo getAgentProgressInfo(FotaStage currentStage) {
        int agentStagePercentTotal = 100;
        int totalTask = (FotaStep.agentTotal > 20) ? (int) (FotaStep.agentTotal / (float) (FotaStep.agentTotal + FotaStep.partnerTotal) * agentStagePercentTotal) : 0;

        ProgressInfo progressInfo;
        if ((currentStage instanceof app.fota.tws.EraseFlashStep) && FotaStep.agentTotal > 20) {
            progressInfo = new ProgressInfo(0, totalTask);

        } else if (currentStage instanceof app.fota.tws.WriteFlashStep) {
            progressInfo = new ProgressInfo(totalTask, agentStagePercentTotal - 1 - totalTask);

        } else if (currentStage instanceof CheckIntegrityStep) {
            progressInfo = new ProgressInfo(agentStagePercentTotal - 1, 1);

        } else if ((currentStage instanceof EraseFlashStep) && FotaStep.agentTotal > 20) {
            progressInfo = new ProgressInfo(0, totalTask);

        } else if (currentStage instanceof WriteFlashStep) {
            progressInfo = new ProgressInfo(totalTask, agentStagePercentTotal - 1 - totalTask);

        } else {
            progressInfo = new ProgressInfo(-1, 0);
        }
        return progressInfo;
    }

    /**
     * The text is only logged. Listeners get onStagesCompleted with no argument.
     */
    public static void notifyAppListenerCompleted(FotaManager fota, String error) {
        LorvevelLogger l = fota.logger;
        String s = "function = notifyAppListenerCompleted(" + error + ")";
        l.d(TAG, s);
        for (FotaAgentListener listener : fota.appListeners) {
            if (listener != null)
                listener.onStagesCompleted();
        }
    }

    /**
     * Clears mIsErrorNotifying before telling listeners, so an unexpected RHO after this is not
     * reported again.
     */
    public final void notifyError(FotaResult error) {
        String s = "function = notifyError: error: " + error.toString();
        logger.d(TAG, s);
        mIsErrorNotifying = false;
        for (FotaCallback listener : listeners) {
            if (listener != null)
                listener.onFailed(error);
        }
    }

    public final void notifyRoleChanged() {
        for (FotaCallback listener : listeners) {
            if (listener != null)
                listener.onRhoCompleted();
        }
    }

    /**
     * The status text is only logged. Listeners get onStatusChanged with no argument.
     */
    public final void notifyStageStarted(String lStatus) {
        String s = "function = notifyAppListnerStatus(" + lStatus + ")";
        logger.d(TAG, s);
        for (FotaAgentListener listener : appListeners) {
            if (listener != null)
                listener.onStatusChanged();
        }
    }

    /**
     * A repeated StartFota is ignored. While a TWS commit is under way, this call ends it: success
     * only when both states are 0x0101. Otherwise the action is recorded and run on the main
     * looper 1000 ms later, and only if flash operations are allowed.
     */
    public final void notifyDualAction2(TwsStage actionEnum) {
        logger.d("AirohaFotaMgr1568", "function = notifyDualAction()");
        logger.d("AirohaFotaMgr1568", "state = actionEnum: " + actionEnum);
        logger.d("AirohaFotaMgr1568", "state = mActingDualAction: " + mActingDualAction);
        logger.d("AirohaFotaMgr1568", "state = mIsDoingCommit: " + mIsDoingCommit);

        if (TwsStage.StartFota == mActingDualAction
                && TwsStage.StartFota == actionEnum) {
            return;
        }

        if (mIsDoingCommit
                && TwsStage.TwsCommit == mActingDualAction) {
            isRunning = false;
            mIsDoingCommit = false;
            agentFilePath = null;
            mActingDualAction = TwsStage.UNKNOWN;
            logger.d("AirohaFotaMgr1568", "state = mActingDualAction: " + mActingDualAction);

            mIsErrorNotifying = false;
            if (mAgentFotaState == 0x0101
                    && mPartnerFotaState == 0x0101) {
                // commit FOTA success
                for (FotaCallback listener : listeners) {
                    if (listener != null)
                        listener.onCompleted();
                }
            } else {
                // commit FOTA fail
                notifyError(FotaResult.COMMIT_FAIL);
            }

        } else {
            // mIsDoingCommit is false at this routine
            mActingDualAction = actionEnum;
            if (!flashOperationAllowed) {
                logger.d("AirohaFotaMgr1568", "error = mIsFlashOperationAllowed: " + flashOperationAllowed);
                return;
            }

            Handler handler = new Handler(connectionManager.context.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // This test reads the field when the post runs, but the two below use the
                    // action captured when it was posted.
                    if (TwsStage.StartFota == mActingDualAction) {
                        String sf = agentFilePath;
                        if (sf != null) {
                            startDualFotaExt(sf);
                            return;
                        } else {
                            logger.d(TAG, "state = Both mFilePath and mBinayFile are null!");
                        }
                    }
                    // The ping timer watches the pair after the commit. Partner progress is forced
                    // to 100 before onTransferCompleted.
                    if (TwsStage.TwsCommit == actionEnum) {
                        startPingTimerTask();
                        for (FotaCallback listener : listeners) {
                            if (listener != null)
                                listener.onProgressChanged(100, DeviceRole2.PARTNER);
                        }
                        for (FotaCallback listener : listeners) {
                            if (listener != null)
                                listener.onTransferCompleted();
                        }
                    }

                    if (TwsStage.RoleSwitch == actionEnum) {
                        logger.d("AirohaFotaMgr1568", "function = doRoleSwitch()");
                        mIsDeviceCancelled = false;
                        mIsDoingRoleSwitch = true;
                        wasAgentRight = mAgentIsRight;
                        mRetryCountForRhoAndCommit++;

                        // reset stages queue
                        renewStageQueue2();

                        // The counter is raised before this test, so the fourth role switch (count
                        // 4) fails with RHO_FAIL instead of being sent.
                        if (mRetryCountForRhoAndCommit > 3) {
                            String lErrorStr = "RHO more than 3 times";
                            setErrorMessage(lErrorStr);
                            reportStatus(FotaResult.RHO_FAIL);
                        } else {
                            mStagesQueue.offer(new FotaAgentStep(FotaManager.this, 2));
                            startPollStageQueue();
                        }

                    }
                }
            }, 1000);
        }

    }

    /**
     * The host is looked up by address. The listeners are added under TAG, so one FotaManager per
     * host receives its events.
     */
    public final void connectDevice(final String deviceAddress) {
        this.deviceAddress = deviceAddress;
        host = connectionManager.getHost(deviceAddress);
        if (host == null) { // Device not added
            return;
        }
        host.addStateListener(TAG, connectionListener);
        host.addDataListener(TAG, packetListener);
    }

    /**
     * Returns at once while a queue still holds stages, so a query cannot cut into a running flow.
     * Dual mode queries both devices' battery and version; single mode queries the agent only. A
     * negative battery threshold leaves the battery steps out.
     */
    public final void queryAfterConnected() {
        LorvevelLogger l = LorvevelLogger.getInstance();
        l.d(TAG, "function = queryAfterConnected()");
        if (mStagesQueue != null && !mStagesQueue.isEmpty()) {
            l.d(TAG, "state = mStagesQueue is not empty");
            return;
        }
        currentRole = DeviceRole2.AGENT;
        if (isDualMode) {
            mIsDeviceCancelled = false;
            l.d(TAG, "function = queryDualFotaInfo");
            renewStageQueue2();
            checkRespFlag = false;
            mStagesQueue.offer(new FotaAgentStep(this, 4));
            if (deviceBatteryThrd >= 0) {
                mStagesQueue.offer(new GetBatteryStep(this, (byte) 0));
                mStagesQueue.offer(new GetBatteryStep(this, (byte) 1));
            }
            mStagesQueue.offer(new GetVersionStep(this, (byte) 0));
            mStagesQueue.offer(new GetVersionStep(this, (byte) 1));
            mStagesQueue.offer(new app.fota3.FotaStep(this, 3));
            startPollStageQueue();
        } else {
            mIsDeviceCancelled = false;
            l.d(TAG, "function = querySingleFotaInfo");
            renewStageQueue2();
            checkRespFlag = false;
            if (deviceBatteryThrd >= 0) {
                mStagesQueue.offer(new GetBatteryStep(this, (byte) 0));
            }
            mStagesQueue.offer(new GetVersionStep(this, (byte) 0));
            mStagesQueue.offer(new FotaAgentStep(this, 0));
            startPollStageQueue();
        }
        // onQueryStarted is held back while a role switch re-queries after reconnecting.
        if (!mIsDoingRoleSwitch) {
            for (FotaCallback listener : listeners) {
                if (listener != null)
                    listener.onQueryStarted();
            }
        }
    }

    /**
     * Builds the dual update flow: prepare and connect, erase status, compare, state queries,
     * partition state writes, erase, merge, write, integrity checks for both places, and commit.
     * The skip lists let erase status and compare drop work found done or unneeded. Building them
     * before queuing means the same instances sit in both, which regenStageQueue needs.
     */
    public final void startTwsResumableEraseFotaV2StorageExt() {

        logger.d("AirohaFotaMgr1568", "function = startTwsResumableEraseFotaV2StorageExt()");
        renewStageQueue2();

        mStagesQueue.offer(new FotaAgentStep(this, 3));
        mStagesQueue.offer(new PrepareStep(this, true));
        mStagesQueue.offer(new ConnectStep(FotaManager.this));
        FotaStep getEraseStatus = (new TwsGetEraseStatusStep(FotaManager.this));
        FotaStep compareStep = (new TwsComparePartitionStep(FotaManager.this));
        app.fota3.FotaStep queryStates = (new app.fota3.FotaStep(this, 1));
        FotaAgentStep queryTwsStates = (new FotaAgentStep(this, 5));

        FotaWriteState slaveBootInfo = (new FotaWriteState(this, 768, 0));
        FotaWriteState slaveAuth = (new FotaWriteState(this, 768, 1));
        app.fota.tws.EraseFlashStep eraseStep = (new app.fota.tws.EraseFlashStep(this));
        FotaWriteState masterBootInfo = (new FotaWriteState(this, 769, 0));
        FotaWriteState masterAuth = (new FotaWriteState(this, 769, 1));
        FotaWriteState masterMergeInfo = (new FotaWriteState(this, 784, 0));
        app.fota.tws.WriteFlashStep writeStep = (new app.fota.tws.WriteFlashStep(this));

        FotaStep twsCheckInEarBud = (new CheckIntegrityStep(FotaManager.this, (byte) 0));
        FotaWriteState twsTWS = (new FotaWriteState(this, 785, 0));
        FotaStep twsCheckInCase = (new CheckIntegrityStep(FotaManager.this, (byte) 1));
        FotaWriteState twsCommit = (new FotaWriteState(this, 785, 1));

        app.fota3.FotaStep commit = (new app.fota3.FotaStep(this, 3));

        // If the first integrity check ends with this skip type, the second check and the commit
        // state write are dropped. If the second check ends with it, only the commit state write
        // is dropped.
        twsCheckInEarBud.addSkipStage(FotaStage.SkipType.WritePartnerStateCheckIntegrity_stages, twsCheckInCase);
        twsCheckInEarBud.addSkipStage(FotaStage.SkipType.WritePartnerStateCheckIntegrity_stages, twsCommit);
        twsCheckInCase.addSkipStage(FotaStage.SkipType.WritePartnerStateCheckIntegrity_stages, twsCommit);

        // Compare_stages drops the compare, the state query and both boot-info writes.
        // CompareErase_stages also drops the TWS state query, both auth writes and the erase.
        getEraseStatus.addSkipStage(FotaStage.SkipType.Compare_stages, compareStep);
        getEraseStatus.addSkipStage(FotaStage.SkipType.Compare_stages, queryStates);
        getEraseStatus.addSkipStage(FotaStage.SkipType.Compare_stages, slaveBootInfo);
        getEraseStatus.addSkipStage(FotaStage.SkipType.Compare_stages, masterBootInfo);
        getEraseStatus.addSkipStage(FotaStage.SkipType.CompareErase_stages, compareStep);
        getEraseStatus.addSkipStage(FotaStage.SkipType.CompareErase_stages, queryTwsStates);
        getEraseStatus.addSkipStage(FotaStage.SkipType.CompareErase_stages, slaveBootInfo);
        getEraseStatus.addSkipStage(FotaStage.SkipType.CompareErase_stages, slaveAuth);
        getEraseStatus.addSkipStage(FotaStage.SkipType.CompareErase_stages, eraseStep);
        getEraseStatus.addSkipStage(FotaStage.SkipType.CompareErase_stages, masterBootInfo);
        getEraseStatus.addSkipStage(FotaStage.SkipType.CompareErase_stages, masterAuth);

        compareStep.addSkipStage(FotaStage.SkipType.Erase_stages, queryTwsStates);
        compareStep.addSkipStage(FotaStage.SkipType.Erase_stages, slaveBootInfo);
        compareStep.addSkipStage(FotaStage.SkipType.Erase_stages, slaveAuth);
        compareStep.addSkipStage(FotaStage.SkipType.Erase_stages, eraseStep);
        compareStep.addSkipStage(FotaStage.SkipType.Erase_stages, masterBootInfo);
        compareStep.addSkipStage(FotaStage.SkipType.Erase_stages, masterAuth);

        compareStep.addSkipStage(FotaStage.SkipType.Client_Erase_stages, queryTwsStates);
        compareStep.addSkipStage(FotaStage.SkipType.Client_Erase_stages, slaveAuth);
        compareStep.addSkipStage(FotaStage.SkipType.Client_Erase_stages, masterAuth);

        // All_stages drops everything from queryTwsStates through writeStep, leaving queryStates
        // and the integrity, state and commit stages.
        compareStep.addSkipStage(FotaStage.SkipType.All_stages, queryTwsStates);
        compareStep.addSkipStage(FotaStage.SkipType.All_stages, slaveBootInfo);
        compareStep.addSkipStage(FotaStage.SkipType.All_stages, slaveAuth);
        compareStep.addSkipStage(FotaStage.SkipType.All_stages, eraseStep);
        compareStep.addSkipStage(FotaStage.SkipType.All_stages, masterBootInfo);
        compareStep.addSkipStage(FotaStage.SkipType.All_stages, masterAuth);
        compareStep.addSkipStage(FotaStage.SkipType.All_stages, masterMergeInfo);
        compareStep.addSkipStage(FotaStage.SkipType.All_stages, writeStep);

        compareStep.addSkipStage(FotaStage.SkipType.Sinlge_StateUpdate_stages, queryStates);
        compareStep.addSkipStage(FotaStage.SkipType.Sinlge_StateUpdate_stages, slaveBootInfo);
        compareStep.addSkipStage(FotaStage.SkipType.Sinlge_StateUpdate_stages, masterBootInfo);

        mStagesQueue.offer(getEraseStatus);
        mStagesQueue.offer(compareStep);
        mStagesQueue.offer(queryStates);
        mStagesQueue.offer(queryTwsStates);
        mStagesQueue.offer(slaveBootInfo);
        mStagesQueue.offer(slaveAuth);
        mStagesQueue.offer(eraseStep);
        mStagesQueue.offer(masterBootInfo);
        mStagesQueue.offer(masterAuth);
        mStagesQueue.offer(masterMergeInfo);
        mStagesQueue.offer(writeStep);
        mStagesQueue.offer(twsCheckInEarBud);
        mStagesQueue.offer(twsTWS);
        mStagesQueue.offer(twsCheckInCase);
        mStagesQueue.offer(twsCommit);
        mStagesQueue.offer(commit);

        startPollStageQueue();
    }

    /**
     * The agent and partner streams both open the same file, each with its own position. Config
     * values are copied into FotaStep static fields, so they apply to every later step. If either
     * open fails, EXCEPTION is reported and no stage is queued.
     */
    private void startDualFotaExt(String filePath)
    {

        DualFotaConfig config = partnerConfig;
        int chunkSize = FotaManager.chunkSize;
        logger.d("AirohaFotaMgr1568", "function = startDualFotaExt(...); Ver:5.3.0.3");
        logger.d("AirohaFotaMgr1568", "variable = agentFilePath: " + filePath);
        logger.d("AirohaFotaMgr1568", "variable = partnerFilePath: null");
        // save all settings
        partnerConfig = config;
        mIsDeviceCancelled = false;

        FotaStep.transmitInterval = config.transmitInterval;
        FotaStep.batteryThreshold = config.batteryThreshold;
        FotaStep.maxRetries = config.maxRetries;
        FotaStep.chunkSize = chunkSize;

        // Streams from an earlier start are closed before both are reopened.
        RelayFotaManager.closeQuietly(agentInputStream);
        RelayFotaManager.closeQuietly(partnerInputStream);
        try {
            agentInputStream = new FileInputStream(new File(filePath));
        } catch (Exception e) {
            logger.e(e);
            setErrorMessage(e.getMessage());
            reportStatus(FotaResult.EXCEPTION);
            return;
        }

        try {
            partnerInputStream = new FileInputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            RelayFotaManager.closeQuietly(agentInputStream);
            setErrorMessage(e.getMessage());
            reportStatus(FotaResult.EXCEPTION);
            return;
        }

        // The flow is built only after both streams are open.
        startTwsResumableEraseFotaV2StorageExt();
    }

    /**
     * The argument becomes the battery threshold: 0 or more adds battery checks for both roles, -1
     * queues only the commit step. The first stage is started directly, so isRunning is not set
     * here.
     */
    public final void startTwsCommit2(int currentProgress) {

        logger.d("AirohaFotaMgr1568", "function = startTwsCommit(" + currentProgress + ")");
        mIsDeviceCancelled = false;
        mIsDoingCommit = true;
        partnerConfig.getClass();
        deviceBatteryThrd = currentProgress;
        renewStageQueue2();
        if (deviceBatteryThrd >= 0) {
            mStagesQueue.offer(new GetBatteryStep(FotaManager.this, (byte) 0));
            mStagesQueue.offer(new GetBatteryStep(FotaManager.this, (byte) 1));
        }
        mStagesQueue.offer(new app.fota3.FotaStep(FotaManager.this, 2));

        mStagesQueue.size();
        mCurrentStage = mStagesQueue.poll();
        mCurrentStage.start();
        mRetryCountForRhoAndCommit++;
    }

    /**
     * The single-device commit: an agent battery check when the threshold is 0 or more, then the
     * commit step.
     */
    public final void startSingleCommit2(int currentProgress) {

        logger.d("AirohaFotaMgr1568", "function = startSingleCommit(" + currentProgress + ")");
        mIsDeviceCancelled = false;
        mIsDoingCommit = true;
        agentConfig.getClass();

        deviceBatteryThrd = currentProgress;
        renewStageQueue2();
        if (deviceBatteryThrd >= 0) {
            mStagesQueue.offer(new GetBatteryStep(FotaManager.this, (byte) 0));
        }
        mStagesQueue.offer(new FotaAgentStep(FotaManager.this, 1));

        mStagesQueue.size();
        mCurrentStage = mStagesQueue.poll();
        mCurrentStage.start();
        mRetryCountForRhoAndCommit++;
    }

    /**
     * Builds the single-device flow, with skip lists on erase status and compare. For example,
     * compare ending with All_stages drops adjust, erase, verify, merge and write. That leaves the
     * state query, integrity check, commit state write and commit.
     */
    public final void startResumableEraseProgramFota() {

        logger.d("AirohaFotaMgr1568", "function = startResumableEraseProgramFotaV2StorageExt()");
        renewStageQueue2();

        mStagesQueue.offer(new app.fota3.FotaStep(this, 0));
        mStagesQueue.offer(new PrepareStep(this, false));
        mStagesQueue.offer(new ConnectStep(FotaManager.this));
        FotaStep getEraseStatus = (new GetEraseStatusStep(FotaManager.this));
        FotaStep compareStep = (new ComparePartitionStep(FotaManager.this));
        FotaWriteState triggleMasterKeyAdjust = (new FotaWriteState(this, 512, 0));
        EraseFlashStep eraseStep = (new EraseFlashStep(FotaManager.this));
        FotaWriteState triggleMasterKeyVerify = (new FotaWriteState(this, 513, 0));
        FotaWriteState triggleMasterKeyMerge = (new FotaWriteState(this, 528, 0));
        WriteFlashStep writeStep = (new WriteFlashStep(FotaManager.this));
        CheckIntegrityStep checkIntegrity = (new CheckIntegrityStep(this, (byte) 0));

        FotaWriteState commit_step = (new FotaWriteState(this, 529, 0));

        FotaAgentStep commit = (new FotaAgentStep(this, 0));

        getEraseStatus.addSkipStage(FotaStage.SkipType.Compare_stages, compareStep);
        getEraseStatus.addSkipStage(FotaStage.SkipType.CompareErase_stages, compareStep);
        getEraseStatus.addSkipStage(FotaStage.SkipType.CompareErase_stages, triggleMasterKeyAdjust);
        getEraseStatus.addSkipStage(FotaStage.SkipType.CompareErase_stages, eraseStep);

        compareStep.addSkipStage(FotaStage.SkipType.Erase_stages, triggleMasterKeyAdjust);
        compareStep.addSkipStage(FotaStage.SkipType.Erase_stages, eraseStep);

        compareStep.addSkipStage(FotaStage.SkipType.All_stages, triggleMasterKeyAdjust);
        compareStep.addSkipStage(FotaStage.SkipType.All_stages, eraseStep);
        compareStep.addSkipStage(FotaStage.SkipType.All_stages, triggleMasterKeyVerify);
        compareStep.addSkipStage(FotaStage.SkipType.All_stages, triggleMasterKeyMerge);
        compareStep.addSkipStage(FotaStage.SkipType.All_stages, writeStep);

        mStagesQueue.offer(getEraseStatus);
        mStagesQueue.offer(compareStep);
        mStagesQueue.offer(new app.fota3.FotaStep(this, 1));
        mStagesQueue.offer(triggleMasterKeyAdjust);
        mStagesQueue.offer(eraseStep);
        mStagesQueue.offer(triggleMasterKeyVerify);
        mStagesQueue.offer(triggleMasterKeyMerge);
        mStagesQueue.offer(writeStep);
        mStagesQueue.offer(checkIntegrity);
        mStagesQueue.offer(commit_step);
        mStagesQueue.offer(commit);

        startPollStageQueue();
    }

    /**
     * Replaces any queued flow with a single CancelStep. If it times out, retryAction treats that
     * as a finished cancel and reports USER_CANCELED.
     */
    public final void startSendCancelCmd2() {
        logger.d("AirohaFotaMgr1568", "function = startSendCancelCmd()");
        mIsDeviceCancelled = false;

        renewStageQueue2();
        mStagesQueue.offer(new CancelStep(FotaManager.this, isDualMode));
        startPollStageQueue();

    }

    /**
     * Does nothing during a commit. During a role switch the cancel is deferred to
     * onHostInitialized. Otherwise timers, the stage and the queue are cleared, and CancelTask
     * sends the cancel 2000 ms later.
     */
    public final void cancelFota2(boolean isDualModeCase) {
        LorvevelLogger l = LorvevelLogger.getInstance();

        String s = "function = cancelFota(" + isDualModeCase + ")";
        l.d(TAG, s);
        if (mIsDoingCommit) {
            l.d(TAG, "variable = mIsDoingCommit: " + mIsDoingCommit);
            return;
        }
        l.d("", "fota_step = cancel FOTA");
        if (mIsDoingRoleSwitch) {
            mIsCancelFotaNow = true;
        }
        mActingDualAction = TwsStage.UNKNOWN;

        cancelTransfer();
        stopRespTimers();

        if (mTimerSendCancelCmd != null) {
            mTimerSendCancelCmd.cancel();
            mTimerSendCancelCmd = null;
            l.d(TAG, "state = cancel mTimerSendCancelCmd");
        }

        if (mCurrentStage != null) {
            l.d(TAG, "state = stopping: " + mCurrentStage.getClass().getSimpleName());
            mCurrentStage.stop();
        }
        if (mStagesQueue != null)
            mStagesQueue.clear();

        isDualMode = isDualModeCase;

        l.d(TAG, "state = mTimerSendCancelCmd delay " + CANCEL_INTERVAL + "ms");
        mTimerSendCancelCmd = new Timer();
        mTimerSendCancelCmd.schedule(new CancelTask(), CANCEL_INTERVAL);

    }

    /**
     * Replaces any earlier ping timer and resets the missed-ping counter. It holds a partial wake
     * lock for at most 10 minutes and pings every 9000 ms after a first 9000 ms delay.
     */
    public final void startPingTimerTask() {
        logger.d(TAG, "function = startPingTimerTask()");

        try {
            if (mStateLock.tryLock() || mStateLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                stopPingTimerTask();

                isRunning = true;
                TwsPingStep.counter.set(0); // reset mNoRespCountForPing
                mPingTimer = new Timer();
                mPingTask = new PingTask();
                PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
                wakeLock.acquire(10 * 60 * 1000L); // Acquire the wake lock for 10 minutes
                logger.d(TAG, "acquire WakeLock");

                mPingTimer.scheduleAtFixedRate(mPingTask, 9000, 9000);
            }
        } catch (Exception ex) {
            logger.e(ex);
        } finally {
            if (mStateLock.isHeldByCurrentThread())
                mStateLock.unlock();
        }

    }

    /**
     * Each tick raises the shared counter. Up to 3, it stops the current stage and replaces the
     * queue with one ping step, role 1 in dual mode and 0 in single. On the fourth tick, 4 > 3, so
     * pinging stops with PING_FAIL, logging 3 missed.
     */
    public final class PingTask extends TimerTask {
        @Override
        public final void run() {
            LorvevelLogger l = LorvevelLogger.getInstance();
            l.d(TAG, "function = sendPingReq()");
            if (!host.isConnected()) {
                l.d(TAG, "error = Device is disconnected, so stop the ping task");
                stopPingTimerTask();
            } else {
                int count = TwsPingStep.counter.addAndGet(1);
                if (count <= 3) {
                    if (mCurrentStage != null) {
                        mCurrentStage.stop();
                    }
                    renewStageQueue2();
                    if (isDualMode)
                        mStagesQueue.offer(new TwsPingStep(FotaManager.this, (byte) 1));
                    else
                        mStagesQueue.offer(new TwsPingStep(FotaManager.this, (byte) 0));
                    startPollStageQueue();
                } else {
                    l.d(TAG,
                            "error = the No Resp Count of Ping: " + (count - 1) + " is out of limit");
                    stopPingTimerTask();
                    reportStatus(FotaResult.PING_FAIL);
                }
            }
        }
    }

    /**
     * Also stops the current stage, and restores the device name only when a ping timer existed.
     * The wake lock is released here, so every exit from pinging must pass through this method.
     */
    public final void stopPingTimerTask() {
        LorvevelLogger l = LorvevelLogger.getInstance();
        ReentrantLock lock = mStateLock;
        l.d(TAG, "function = stopPingTimerTask()");

        try {
            if (lock.tryLock() || lock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                if (mCurrentStage != null) {
                    mCurrentStage.stop();
                }
                if (mPingTimer != null) {
                    mPingTimer.cancel();
                    mPingTimer = null;
                    host.setDeviceName("LorvevelFOTA");
                }
                if (mPingTask != null) {
                    mPingTask.cancel();
                    mPingTask = null;
                }
                if (wakeLock != null) {
                    l.d(TAG, "release WakeLock");
                    wakeLock.release();
                    wakeLock = null;
                }
            }
        } catch (Exception ex) {
            l.e(ex);
        } finally {
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }

    /**
     * Runs only while connected and with a current stage. A timed-out cancel step counts as a user
     * cancel. A stage at its retry limit fails with CMD_RETRY_FAIL and an abort with state 2;
     * otherwise prePoolCmdQueue is called again.
     */
    public static void retryAction(FotaManager fota) {
        FotaResult error;
        LorvevelLogger l = fota.logger;
        l.d("AirohaFotaMgr1568", "function = retryAction()");
        if (!fota.host.isConnected()) {
            l.d("AirohaFotaMgr1568", "state = device is disconnected");
        } else if (fota.mCurrentStage == null) {
            l.d("AirohaFotaMgr1568", "state = mCurrentStage is null");
        } else {
            try {
                if (fota.mCurrentStage instanceof CancelStep) {
                    error = FotaResult.USER_CANCELED;
                    fota.setErrorMessage("FOTA Cancelled by User");
                    fota.reportStatus(error);
                    fota.host.setDeviceName("LorvevelFOTA");
                    fota.isRunning = false;
                } else if (fota.mCurrentStage.isRetryUpToLimit()) {
                    fota.setErrorMessage(fota.mCurrentStage.getClass().getSimpleName() + " retry failed");
                    error = FotaResult.CMD_RETRY_FAIL;
                    fota.reportStatus(error);
                    fota.sendAbortCmd((byte) 2);
                    fota.host.setDeviceName("LorvevelFOTA");
                    fota.isRunning = false;
                } else {
                    fota.host.setDeviceName("LorvevelFOTA");
                    fota.mCurrentStage.prePoolCmdQueue();
                }
            } catch (Exception e) {
                l.e(e);
            }
        }
    }

    /**
     * Runs when a response timeout or retry delay expires. A timed-out query with id 0x1C1C is
     * skipped and the next stage started. A commit past three tries fails; a role switch fails
     * past three tries, else restarts through ResetTask. Every other case, including a commit
     * within its tries, goes to retryAction.
     */
    public final class RetryTask extends TimerTask {

        @Override
        public final void run() {
            LorvevelLogger l = LorvevelLogger.getInstance();
            l.d(TAG, "function = RetryTask: run()");
            if (mCurrentStage != null && mCurrentStage.isCompleted()) {
                return;
            } else if (mCurrentStage != null && mCurrentStage.getRaceId() == 0x1C1C) {
                l.d(TAG, "state = RACE_FOTA_QUERY_TRANSMIT_INTERVAL timeout; skip it!");
                stopRespTimers();
                cancelTransfer();
                mCurrentStage = mStagesQueue.poll();
                if (mCurrentStage != null) {
                    notifyStageStarted("Started: " + mCurrentStage.getClass().getSimpleName());
                    mCurrentStage.start();
                }
                return;
            }

            if (mIsDoingCommit) {
                l.d(TAG, "state = mIsDoingCommit is true");

                l.d(TAG, "variable = mCounterForRhoOrCommit: " + mRetryCountForRhoAndCommit);

                if (mRetryCountForRhoAndCommit > 3) {
                    // commit FOTA fail
                    mIsDoingCommit = false;
                    FotaResult error = FotaResult.COMMIT_FAIL;
                    setErrorMessage(error.toString());
                    reportStatus(error);
                    sendAbortCmd((byte) 2);
                    return;
                }

            }

            if (mIsDoingRoleSwitch) {
                l.d(TAG, "state = mIsDoingRoleSwitch is true");
                String lErrorStr = "RHO more than 3 times";
                if (mRetryCountForRhoAndCommit > 3) {
                    setErrorMessage(lErrorStr);
                    reportStatus(FotaResult.RHO_FAIL);
                    sendAbortCmd((byte) 2);
                } else {
                    startResetTask(FotaManager.this);
                }

                return;
            }

            retryAction(FotaManager.this);

        }

    }

    /**
     * Resets the shared role to AGENT. It sends the cancel step unless the cancel is deferred for
     * a role switch, then cancels its own timer and drops the reference.
     */
    public final class CancelTask extends TimerTask {
        @Override
        public final void run() {
            LorvevelLogger l = LorvevelLogger.getInstance();
            l.d(TAG, "function = CancelTask:run()");
            Timer timer = mTimerSendCancelCmd;
            currentRole = DeviceRole2.AGENT;
            if (!mIsCancelFotaNow) {
                host.setDeviceName("LorvevelFOTA");
                startSendCancelCmd2();
            }
            if (timer != null)
                timer.cancel();
            mTimerSendCancelCmd = null;
        }
    }

    /**
     * The arguments are not passed on. Listeners get onStateQueried with no values.
     */
    public final void notifyTwsState(String state, int raceId, byte role) {
        for (FotaAgentListener listener : appListeners) {
            if (listener != null)
                listener.onStateQueried();
        }
    }

    /**
     * A start of -1 tells notifyProgress to report nothing. Otherwise the percentage runs from
     * percentStart across percentSpan, which the constructor's bias argument sets.
     */
    public final class ProgressInfo {
        public final int percentStart;
        public final int percentSpan;

        public ProgressInfo(int percentStart, int bias) {
            this.percentStart = percentStart;
            this.percentSpan = bias;
        }
    }
}
