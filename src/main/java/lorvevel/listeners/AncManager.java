/*
 * Runs ANC commands on a host connection as a FIFO of AncStage objects, one at a time. Enqueue
 * methods offer stages and call pollNextStage, which starts the head only when no stage is
 * current. From then on the host data listener drives progress: it matches each incoming packet to
 * the current stage, then starts the next one or clears the queue on a stopping failure. Before
 * stage matching, the same listener forwards unsolicited notification packets to ListenerManager
 * and records a partner firmware entry. mStageLock serializes the changes of mCurrentStage across
 * enqueue calls, packet handling, RspTimeoutTask and host initialization, while stopRspTimer3 uses
 * mTimerLock to cancel the response timer.
 */
package lorvevel.listeners;

import android.os.Message;

import app.anc.trigger.AncUserTriggerStateMachine;

import app.fota.data.FirmwareVersion;

import app.host.AbstractHost;
import app.host.HostDataListener;
import app.host.HostStateListener;
import app.host.TxScheduler;

import app.transport.Transport;

import anc.model.AdaptiveCoefs;
import anc.model.EnvironmentInfo;

import anc.stage.AncOffStage;
import anc.stage.AncStage;
import anc.stage.AncStatusStage;
import anc.stage.DetectionStatusStage;
import anc.stage.EarCompensationStatusGet;
import anc.stage.StartAncUserTriggerStage;
import anc.stage.UpdateAncUserTriggerCoefRelayStage;
import anc.stage.UpdateAncUserTriggerCoefStage;

import bytes.ByteUtil;

import com.lorvevel.liblogger.LorvevelLogger;

import lorvevel.listeners.AncLogHelper;

import mmi.LorvevelMmiManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class AncManager
        implements
        LorvevelMmiManager
{
    public final AbstractHost mHost;
    public final LorvevelLogger mLogger;
    public final ListenerManager mListenerMgr;

    /**
     * Pending stages in run order; a concurrent queue, so enqueue methods can offer without
     * holding mStageLock. It is cleared when a failure stops the run, when a timeout leaves no
     * retry, and when the host initializes.
     */
    public final ConcurrentLinkedQueue<AncStage> mStageQueue = new ConcurrentLinkedQueue<>();
    /**
     * Stage that was started and may be awaiting its response; null means idle, the only state in
     * which pollNextStage starts the queue head.
     */
    public AncStage mCurrentStage;
    /**
     * Starts false. When set, a failed response clears the queue and reports notifyStopped even if
     * the stage does not ask to stop, and a timeout without retry reports notifyStopped instead of
     * notifyResponseTimeout.
     */
    public boolean mStopOnFail;
    public int mRspTimeoutMs;
    public RspTimeoutTask mRspTimerTask;
    public Timer mRspTimer;
    /**
     * Set by handlePartnerPacket to the first version pair with major version 5, or null when a
     * 3328 reply has none.
     */
    public FirmwareVersion partner;
    public final ReentrantLock mTimerLock = new ReentrantLock();

    /**
     * Returns false when no stage is running or the running stage has another name. Otherwise it
     * sets userAborted before sending message 34, so the flag is already true when the state
     * machine handles it.
     */
    public final boolean terminateUserTrigger()
    {
        if (mCurrentStage == null)
            return false;
        var stage = mCurrentStage;
        if (stage.getSimpleName() != "AncStageStartAncUserTrigger")
            return false;
        AncUserTriggerStateMachine stateMachine = ((StartAncUserTriggerStage) mCurrentStage).session;
        stateMachine.logger.d("AncUserTriggerStateMachine", "Terminate manually");
        stateMachine.userAborted = true;
        Message message = new Message();
        message.what = 34;
        stateMachine.sendMessage(message);
        return true;
    }

    public final void enqueueStartWithPartner(
            boolean withRelay
            , final AdaptiveCoefs coef

        )
    {
        // Stages run strictly in offer order, each started only after the previous one's response:
        // ANC off, the coefficient update carrying coef, its relay copy when withRelay, then
        // AncStatusStage(0, 0). pollNextStage starts the first only if nothing is running;
        // otherwise they wait behind the current run.
        final ConcurrentLinkedQueue<AncStage> queue = mStageQueue;
        queue.offer(new AncOffStage(this));
        queue.offer(new UpdateAncUserTriggerCoefStage( this, coef));
        if(withRelay)
            queue.offer(new UpdateAncUserTriggerCoefRelayStage(this, coef));

        queue.offer(new AncStatusStage(this, 0, 0));
        pollNextStage();
    }

    /**
     * Handles an expired response wait: it drops the fired timer, lets the current stage retry,
     * and when no retry is left ends the run and tells listeners how it ended.
     */
    public final class RspTimeoutTask
            extends
            TimerTask
    {

        @Override
        public final void run()
        {
            mLogger.d("LorvevelAncMgr", "RspTimeoutTask()");
            // The timeout goes back to 2000 on every run, whether or not the lock is obtained.
            mRspTimeoutMs = 2000;
            try
            {
                // The short-circuit matters: when the immediate tryLock succeeds the timed one is
                // skipped, so the hold count stays at one and the single unlock in finally
                // releases it. If neither succeeds within 5000 ms the run does nothing.
                if (mStageLock.tryLock() || mStageLock.tryLock(5000, TimeUnit.MILLISECONDS))
                {
                    // The timer has fired, so it is cancelled and its reference is dropped.
                    if (mRspTimer != null)
                        mRspTimer.cancel();
                    mRspTimer = null;
                    if (mCurrentStage != null)
                    {
                        // The name is read before mCurrentStage is nulled because notifyStopped
                        // needs it afterwards.
                        var stageName = mCurrentStage.getSimpleName();

                        mLogger.d("LorvevelAncMgr", stageName + ": RspTimeoutTask");
                        // When doRetry() returns true the stage stays current and the run ends
                        // without touching the queue.
                        if ( !mCurrentStage.doRetry())
                        {

                            // Cleared under the manager monitor; pollNextStage is excluded by
                            // mStageLock.
                            synchronized (AncManager.this) {
                                if (mStageQueue != null)
                                    mStageQueue.clear();
                            }

                            // Read before the stage is dropped. If it or mStopOnFail is true,
                            // listeners get notifyStopped with the stage name; only when both are
                            // false do they get notifyResponseTimeout.
                            boolean skipStop = mCurrentStage.isStopWhenFail();
                            mCurrentStage = null;
                            // Every path that leaves no current stage calls
                            // setDeviceName("LorvevelANC").
                            mHost.setDeviceName("LorvevelANC");
                            if(!skipStop && !mStopOnFail)
                            {
                                mLogger.d("LorvevelAncMgr", "gLorvevelAncListenerMgr.onResponseTimeout()");
                                mListenerMgr.notifyResponseTimeout();
                                return;
                            }
                            mLogger.d("LorvevelAncMgr", "doRetry() return false, stop");
                            mLogger.d("LorvevelAncMgr", "gLorvevelAncListenerMgr.onStopped()");
                            mListenerMgr.notifyStopped(stageName);
                            return;
                        }

                    }
                    else
                    {
                        mCurrentStage = null;
                        mHost.setDeviceName("LorvevelANC");

                    }
                }
            }
            catch (Exception exception)
            {
                // An InterruptedException from the timed tryLock also lands here and is only
                // logged.
                mLogger.e(exception);
            }
            finally
            {
                if (mStageLock.isHeldByCurrentThread())
                    mStageLock.unlock();
            }
            return;
        }
    }

    public final boolean mKeepAlive = true;
    /**
     * Every user takes it with an immediate tryLock, falls back to a 5000 ms timed tryLock, and in
     * finally unlocks only if this thread holds it.
     */
    public final ReentrantLock mStageLock = new ReentrantLock();

    public final void enqueueStop(boolean withRelay)
    {
        {
            // Same stage order as enqueueStartWithPartner, but both coefficient stages are built
            // without coefficients.
            final ConcurrentLinkedQueue<AncStage> queue = mStageQueue;
            queue.offer(new AncOffStage(this));
            queue.offer(new UpdateAncUserTriggerCoefStage(this) );

            if(withRelay)
               queue.offer(new UpdateAncUserTriggerCoefRelayStage(this) );


            queue.offer(new AncStatusStage(this, 0, 0));
            pollNextStage();
        }
    }

    public final void stopRspTimer3()
    {
        final ReentrantLock l = mTimerLock;

        final LorvevelLogger logger = mLogger;
        logger.d("LorvevelAncMgr", "stopRspTimer()");

        try
        {
            // Waits at most 3000 ms; if the lock is not obtained, the timer and task are left as
            // they are.
            if (l.tryLock() || l.tryLock(3000, TimeUnit.MILLISECONDS))
            {
                if (mRspTimer != null)
                {
                    // Each field is nulled after cancel, so a later call, or the check in
                    // RspTimeoutTask, finds nothing left to cancel.
                    mRspTimer.cancel();
                    mRspTimer = null;
                }
                if (mRspTimerTask != null)
                {
                    mRspTimerTask.cancel();
                    mRspTimerTask = null;
                }
            }
        } catch (Exception exception) {
            logger.e(exception);
        } finally {
            // Guarded because a failed or interrupted tryLock leaves the lock unheld, and
            // ReentrantLock.unlock would then throw IllegalMonitorStateException.
            if (l.isHeldByCurrentThread())
                l.unlock();
        }
    }

    public AncManager(AbstractHost host)
    {
        mLogger = LorvevelLogger.getInstance();
        mStopOnFail = false;
        mRspTimeoutMs = 2000;
        HostDataListener hostDataListener = new HostDataListener()
        {
            @Override
            public final boolean onHostPacketReceived(byte[] packet)
            {
                ReentrantLock reentrantLock = mStageLock;
                try {
                    // If the lock cannot be had within 5000 ms the packet is dropped and true is
                    // returned.
                    if (!reentrantLock.tryLock() && !mStageLock.tryLock(5000L, TimeUnit.MILLISECONDS))
                        return true;
                    // The command id is bytes 4 (low) and 5 (high) read as unsigned; byte 4 = 0x15
                    // with byte 5 = 0x0E gives 3605. Byte 1 is the packet type. A packet shorter
                    // than 6 bytes throws here, and the catch logs it and returns true.
                    int j = ByteUtil.bytesToU16(packet[5], packet[4]);
                    byte i = packet[1];
                    // A recognized notification ends handling at once; the partner check below
                    // runs for every other packet and never ends it.
                    if (AncManager.handleNotifyPacket(AncManager.this, j, packet))
                        return true;
                    AncManager.handlePartnerPacket(AncManager.this, j, packet, i);

                    // From here the method returns false only when there is no current stage, the
                    // stage is not waiting, or the packet is not the response it expects.
                    if (mCurrentStage != null) {
                        if (!mCurrentStage.isWaitingResp()) {
                            mLogger.d("LorvevelAncMgr", "mIsWaitingResp == false");
                        } else {
                            mLogger.d("LorvevelAncMgr", "packet: " +
                                    ByteUtil.toHexString("", packet));


                            if (mCurrentStage.isExpectedResp(j, i, packet)) {
                                // The timer is stopped before handleResp so a timeout cannot fire
                                // while the response is being applied.
                                stopRspTimer3();
                                mCurrentStage.handleResp(j, packet, i);
                                if (mCurrentStage.isRespStatusSuccess()) {
                                    mListenerMgr.notifyResponseSuccess(mCurrentStage.getSimpleName());
                                }
                                else
                                {
                                    // A retry keeps the same stage current and returns without
                                    // advancing.
                                    if (mCurrentStage.doRetry())
                                        return true;
                                    // When neither flag is set, a failed response falls through
                                    // and the next stage starts anyway.
                                    if (mStopOnFail || mCurrentStage.isStopWhenFail()) {
                                        mLogger.d("LorvevelAncMgr", "stop when fail");
                                        mRspTimeoutMs = 2000;
                                        String name = mCurrentStage.getSimpleName();
                                        synchronized (AncManager.this) {
                                            if (mStageQueue != null)
                                                mStageQueue.clear();
                                        }

                                        mCurrentStage.isDone();
                                        mCurrentStage = null;
                                        mHost.setDeviceName("LorvevelANC");
                                        mLogger.d("LorvevelAncMgr", "gLorvevelAncListenerMgr.onStopped()");
                                        mListenerMgr.notifyStopped(name);
                                        return true;
                                    }
                                }
                                // Advances under the lock already held instead of calling
                                // pollNextStage; an empty queue leaves the manager idle with the
                                // default device name.
                                if ((mCurrentStage = mStageQueue.poll()) != null) {
                                    mLogger.d("LorvevelAncMgr", "mCurrentStage = " + mCurrentStage.getSimpleName());
                                    mCurrentStage.start();
                                    return true;
                                }
                                mLogger.d("LorvevelAncMgr", "mCurrentStage == null");
                                mHost.setDeviceName("LorvevelANC");
                                return true;

                            } else {
                                mLogger.d("LorvevelAncMgr", "not the expected race ID or Type");
                            }
                        }
                    }

                } catch (Exception exception) {
                    mLogger.e(exception);
                    return true;
                } finally {
                    if (mStageLock.isHeldByCurrentThread())
                        mStageLock.unlock();
                }


                return false;
            }

            @Override
            public final void onHostScheduleTimeout(TxScheduler.TxData txData) {}
        };

            HostStateListener hostStateListener = new HostStateListener()
        {
            @Override
            public final void onHostConnected() {}

            @Override
            public final void onHostDisconnected()
            {
                mLogger.d("LorvevelAncMgr", "onHostDisconnected reopen flag: " + mHost.enabled);
                // The response timer is stopped on disconnect; reopen is attempted only when the
                // host's enabled flag is set.
                stopRspTimer3();
                if (mHost.enabled)
                    mHost.reopen();
            }

            @Override
            public final void onHostError(int errorCode) {}

            @Override
            public final void onHostInitialized() {


                // Switches the transport to H4, then drops any pending and current stage so a
                // reinitialized host starts from an empty queue.
                mHost.setMode(Transport.Protocol.H4);
                ReentrantLock reentrantLock = mStageLock;
                try {
                    if (reentrantLock.tryLock() || mStageLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                        mStageQueue.clear();
                        mCurrentStage = null;
                    }
                } catch (Exception exception) {
                    mLogger.e(exception);
                } finally {
                    if (mStageLock.isHeldByCurrentThread())
                        mStageLock.unlock();
                }
                return;
            }

            @Override
            public final void onHostWaitingConnectable() {}
        };
        mListenerMgr = new ListenerManager(0);

        mHost = host;
        // Registration comes last so that callbacks arriving at once find mListenerMgr and mHost
        // already set; destroy3 removes both by this same tag.
        mHost.addStateListener("LorvevelAncMgr", hostStateListener);
        mHost.addDataListener("LorvevelAncMgr", hostDataListener);
    }

    /**
     * Recognizes four notification shapes by length, type byte 1, command id and sub bytes 6 to 8,
     * forwards each to ListenerManager under a module id, and returns false for anything else.
     */
    public static boolean handleNotifyPacket(AncManager manager, int raceCmdId, byte[] packet)
    {
        if (packet.length >= 16 && packet[1] == 93
                && (raceCmdId == 3605 || raceCmdId == 3608)) {
                double RED, IR;
                short tG, TV;
                // Signed 16-bit values, low byte first: bytes 7 = 0x2C and 8 = 0x01 give 300, so
                // RED is 3.00, and IR is read the same way from bytes 9 and 10. A byte 6 other
                // than 3 or 2 falls out of this branch and the method returns false.
                if (packet[6] == 3) {
                    RED = ByteUtil.bytesToShort(packet[8], packet[7]) / 100.0D;
                    IR = ByteUtil.bytesToShort(packet[10], packet[9]) / 100.0D;
                    byte roomSize = packet[11];
                    tG = ByteUtil.bytesToShort(packet[13], packet[12]);
                    TV = ByteUtil.bytesToShort(packet[15], packet[14]);
                    EnvironmentInfo environmentInfo = new EnvironmentInfo(roomSize, RED, IR, tG, TV);
                    manager.mLogger.d("LorvevelAncMgr", "notifyUpdateDeviceData: module id = 300");
                    manager.mListenerMgr.notifyData(300, environmentInfo);
                    return true;
                }
                if (packet[6] == 2) {
                    manager.mLogger.d("LorvevelAncMgr", "notifyUpdateDeviceData: module id = 301");
                    manager.mListenerMgr.notifyData(301, new byte[] { packet[7], packet[8] ,packet[11] });
                    return true;
                }
            } else if (packet.length >= 11 && (packet[1] == 92 || packet[1] == 93)
                    && raceCmdId == 2305 && packet[6] == 21 && packet[8] == 0) {

                // Reached only when the first shape's test fails; logs a notice and the full
                // packet as hex, then forwards bytes 9 and 10 under the module id built below.
                AncLogHelper.logHexBytes("", packet, AncLogHelper.logAndStartBuilder(manager.mLogger, "LorvevelAncMgr", "Get notify for status update from device.", "notify packet = ")
                        , manager.mLogger, "LorvevelAncMgr");
                // Bytes 7 and 6 read as unsigned. Byte 7 = 1 with byte 6 = 21 gives 256 + 21 = 277.
                int moduleId = ByteUtil.bytesToU16(packet[7], packet[6]);
                AncLogHelper.logValue("notifyUpdateDeviceStatus: module id = ", moduleId, manager.mLogger, "LorvevelAncMgr");
                manager.mListenerMgr.notifyData(moduleId, new byte[]{packet[9], packet[10]});
                return true;
            } else if (packet.length >= 9 && packet[1] == 93 && raceCmdId == 3607 && packet[6] == 0 && packet[7] == 3) {

                AncLogHelper.logHexBytes("", packet, AncLogHelper.logAndStartBuilder(manager.mLogger, "LorvevelAncMgr", "Get notify for status update from device.", "notify packet = ")
                        , manager.mLogger, "LorvevelAncMgr");
                // The byte widens to a signed int, so 0xFF is passed as -1; the next branch is the
                // same shape with byte 7 = 0 and id 303.
                manager.mListenerMgr.notifyIntValues(302, packet[8]);
                return true;
            } else if (packet.length >= 9 && packet[1] == 93 && raceCmdId == 3607 && packet[6] == 0 && packet[7] == 0) {

                AncLogHelper.logHexBytes("", packet, AncLogHelper.logAndStartBuilder(manager.mLogger, "LorvevelAncMgr", "Get notify for status update from device.", "notify packet = ")
                        ,  manager.mLogger, "LorvevelAncMgr");
                manager.mListenerMgr.notifyIntValues(303, packet[8]);
                return true;
            }
        return false;
    }

    public static void handlePartnerPacket(AncManager manager, int raceCmdId, byte[] packet, int packetType) {
        // Only type 91 or 93 replies to command 3328 are parsed, and each such reply overwrites
        // partner.
        if ((packetType == 91 || packetType == 93)
                && raceCmdId == 3328) {
            FirmwareVersion firmwareVersion;
            ArrayList<FirmwareVersion> arrayList = new ArrayList();
            int i = 6;
            // Reads major/minor pairs from byte 6; the i < length - 1 bound keeps both bytes in
            // range, so an 11-byte packet yields pairs at 6-7 and 8-9 and ignores byte 10. A
            // packet of 7 bytes or fewer yields no pairs.
            while (i < packet.length - 1) {
                firmwareVersion = new FirmwareVersion();
                firmwareVersion.majorVersion = packet[i];
                firmwareVersion.minorVersion = packet[i + 1];
                arrayList.add(firmwareVersion);
                i += 2;
            }
            Iterator<FirmwareVersion> iterator = arrayList.iterator();
            // Stops at the first entry with major version 5, leaving it in firmwareVersion, or
            // sets firmwareVersion to null once the list is exhausted.
            do {
                if (!iterator.hasNext()) {
                    firmwareVersion = null;
                    break;
                }
            } while ((firmwareVersion = iterator.next()).majorVersion != 5);

            LorvevelLogger logger = manager.mLogger;
            if (firmwareVersion == null)
                logger.d("LorvevelAncMgr", "partner not existing");
            else
                logger.d("LorvevelAncMgr", "partner found");

            manager.partner = firmwareVersion;
        }
    }

    public final void addListener(String tag, AncCallback callback) {
        ListenerManager listenerManager = mListenerMgr;
        // Synchronizes on the ListenerManager; a null callback, or a tag for which
        // listeners.contains reports true, leaves the map unchanged.
        synchronized (listenerManager) {
            if (callback != null && !listenerManager.listeners.contains(tag)) {
                listenerManager.logger.d("LorvevelAncListenerMgr", "addListener: tag = ".concat(tag));
                listenerManager.listeners.put(tag, callback);
            }
            return;
        }
    }

    public final void destroy3() {
        mLogger.d("LorvevelAncMgr", "destroy()");
        try {
            // Stops the timer, restores the idle device name, detaches both host listeners by the
            // constructor's tag, then clears callbacks; any exception is logged instead of thrown.
            stopRspTimer3();
            if (mHost != null) {
                mHost.setDeviceName("LorvevelANC");
                mHost.removeStateListener("LorvevelAncMgr");
                mHost.removeDataListener("LorvevelAncMgr");
            }
            mListenerMgr.clearListeners();
            return;
        } catch (Exception exception) {
            mLogger.e(exception);
            return;
        }
    }
    public final void enqueueStartAnc(boolean ancOn) {
        // The ANC-on stage with filter 1 is queued only when the flag is set;
        // EarCompensationStatusGet is always queued.
        if (ancOn)
            mStageQueue.offer(new AncStatusStage(this, 1));
        mStageQueue.offer(new EarCompensationStatusGet(this));
        pollNextStage();
    }

    public final void enqueueStopAnc() {
        // Each single-stage enqueue goes through pollNextStage, so its stage starts at once only
        // when the manager is idle.
        mStageQueue.offer(new DetectionStatusStage(this, 0));
        pollNextStage();
    }

    public final AbstractHost getHost() {
        return mHost;
    }

    public final void enqueueSetMode(int mode) {
        mStageQueue.offer(new AncStatusStage(this, mode));
        pollNextStage();
    }

    public final void enqueueSetEnabled(boolean enabled) {
        mStageQueue.offer(new DetectionStatusStage(2, this, enabled));
        pollNextStage();
    }

    /**
     * Holds mStageLock. It starts the head only when idle; otherwise
     * the response path polls the next stage.
     */
    public final void pollNextStage() {
        mLogger.d("LorvevelAncMgr", "startPollStageQueue");

        try {
            // If the lock is not obtained within 5000 ms nothing starts; queued stages wait for
            // the next poll or response.
            if (mStageLock.tryLock() || mStageLock.tryLock(5000L, TimeUnit.MILLISECONDS))
                if (mCurrentStage == null) {
                    // An empty queue returns null, so the manager stays idle.
                    mCurrentStage = mStageQueue.poll();
                    if (mCurrentStage != null)
                        mCurrentStage.start();
                } else {
                    mLogger.d("LorvevelAncMgr", "mCurrentStage is " + mCurrentStage.getSimpleName());
                }

            return;
        } catch (Exception exception) {
            mLogger.e(exception);
            return;
        } finally {
            if (mStageLock.isHeldByCurrentThread())
                mStageLock.unlock();
        }
    }
}
