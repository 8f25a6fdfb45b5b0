/*
 * Runs a queue of MmiStage commands against an AbstractHost one at a time: the enqueue methods add
 * stages and call startPollStageQueue, which starts the head stage only when no stage is current.
 * Incoming packets reach the data listener built in the constructor, which first lets the static
 * notify handlers consume them, then matches them against the current stage, stops the response
 * timer, and advances to the next queued stage on success or on a failure that neither retries nor
 * stops. RspTimeoutTask handles a stage that got no reply by retrying it, or by clearing the queue
 * and reporting a stop or a timeout to the ListenerDispatcher. currentStage is shared across these
 * threads and changed under cmdLock, while stopRspTimer5 cancels the timer fields under timerLock.
 */
package mmi.manager;

import com.lorvevel.liblogger.LorvevelLogger;

import app.fota.ListenerDispatcher;
import app.fota.data.FirmwareVersion;
import app.host.AbstractHost;
import app.host.HostDataListener;
import app.host.HostStateListener;
import app.host.TxScheduler;
import app.mmi.stage.MmiKeyMapRelayStage;
import app.mmi.stage.MmiKeyMapStage;
import app.mmi.stage.MmiStage;
import app.mmi.stage.MmiStageAgentInfo;
import app.mmi.stage.MmiStageNvKey;
import app.mmi.stage.MmiStageNvkeyCommand;
import app.mmi.stage.MmiStagePartnerInfo;
import app.transport.Transport;
import bytes.ByteUtil;
import lorvevel.listeners.AncLogHelper;
import mmi.LorvevelMmiManager;
import device.DeviceRole2;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class MmiManager implements LorvevelMmiManager {
    /**
     * The stages talk through this host; both listeners are registered on it in the constructor
     * and removed in destroy5 under the same key.
     */
    public final AbstractHost connection;
    public final ListenerDispatcher listenerMgr;
    private static final String LOG_TAG = "AirohaMmiMgr158x";
    /**
     * Set by handlePartnerFound to the pair whose first byte is 5, or to null when no such pair is
     * present; each type 91 or 93 packet with race id 3328 overwrites it.
     */
    public FirmwareVersion partnerInfo;

    /**
     * Runs when a stage's response does not arrive in time; it works under cmdLock, so it cannot
     * interleave with packet handling, queue polling or host initialisation.
     */
    public final class RspTimeoutTask extends TimerTask {
        public RspTimeoutTask() {
        }

        @Override
        public void run() {
            gLogger.d(LOG_TAG, "RspTimeoutTask()");
            // Puts the timeout back to its default of 2000 ms, the same value the field starts
            // with.
            rspTimeoutMs = 2000;
            try {
                // Tries the lock at once, then waits up to 5 s; if both attempts fail, the timeout
                // handling is skipped and only the finally block runs.
                if (cmdLock.tryLock() || cmdLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                    // The timer has already fired, so it is cancelled and its reference dropped.
                    if (rspTimer != null) {
                        rspTimer.cancel();
                    }
                    rspTimer = null;
                    if (currentStage != null) {
                        String stageName = currentStage.getSimpleName();
                        gLogger.d(LOG_TAG, stageName + ": RspTimeoutTask");
                        // When doRetry returns true the stage stays current and no listener is
                        // told anything.
                        if (!currentStage.doRetry()) {
                            // Cleared under the manager monitor; startPollStageQueue is excluded
                            // by cmdLock.
                            synchronized (MmiManager.this) {
                                if (stageQueue != null) {
                                    stageQueue.clear();
                                }
                            }
                            // Read before currentStage is cleared, since the stage's own flag
                            // helps decide between reporting a stop and a timeout.
                            boolean stopWhenFail = currentStage.isStopWhenFail();
                            currentStage = null;
                            connection.setDeviceName("AirohaMMI158x");
                            // Either the manager-wide stopOnFail or the stage's flag turns the
                            // timeout into notifyStopped with the stage name; otherwise listeners
                            // get notifyResponseTimeout. In both cases the queue is already empty,
                            // so no further stage starts.
                            if (stopWhenFail || stopOnFail) {
                                gLogger.d(LOG_TAG, "doRetry() return false, stop");
                                gLogger.d(LOG_TAG, "gLorvevelMmiListenerMgr.onStopped()");
                                listenerMgr.notifyStopped(stageName);
                            } else {
                                gLogger.d(LOG_TAG, "gLorvevelMmiListenerMgr.onResponseTimeout()");
                                listenerMgr.notifyResponseTimeout();
                            }
                        }
                    } else {
                        // With no current stage there is nothing to retry or report, so only the
                        // stage slot and the device name are reset.
                        currentStage = null;
                        connection.setDeviceName("AirohaMMI158x");
                    }
                }
            } catch (Exception e) {
                gLogger.e(e);
            } finally {
                // Unlocks only if a tryLock above succeeded, because unlocking a ReentrantLock the
                // thread does not hold throws IllegalMonitorStateException.
                if (cmdLock.isHeldByCurrentThread()) {
                    cmdLock.unlock();
                }
            }
        }
    }

    public final LorvevelLogger gLogger = LorvevelLogger.getInstance();
    /**
     * Declared raw, so polled items are cast to MmiStage; being a concurrent queue, it lets the
     * enqueue methods offer without taking cmdLock.
     */
    public final ConcurrentLinkedQueue stageQueue = new ConcurrentLinkedQueue<MmiStage>();
    /**
     * Stage whose response is awaited; null means idle, and startPollStageQueue only starts a new
     * stage in that case.
     */
    public MmiStage currentStage;
    /**
     * Cancelled and set to null by stopRspTimer5 under timerLock, and also by RspTimeoutTask once
     * it has fired.
     */
    public Timer rspTimer;
    public RspTimeoutTask rspTimeoutTask;
    /**
     * Reset to 2000 ms after a timeout and after a response that fails with a stop flag set.
     */
    public int rspTimeoutMs = 2000;
    /**
     * When true, a failed stage that does not retry stops the whole queue, instead of letting the
     * next stage start on the response path or reporting a timeout on the timer path.
     */
    public boolean stopOnFail = false;
    /**
     * Serialises changes to the current stage among the packet listener, the timeout task, queue
     * polling and host initialisation.
     */
    public final ReentrantLock cmdLock = new ReentrantLock();
    /**
     * Held only while stopRspTimer5 cancels the timer and its task.
     */
    public final ReentrantLock timerLock = new ReentrantLock();

    /**
     * PARTNER queues only partner info, AGENT only agent info, and any other role queues both,
     * agent first; polling then starts the head stage if the manager is idle.
     */
    public void enqueueRoleStages(DeviceRole2 role) {
        if (role != DeviceRole2.PARTNER) {
            this.stageQueue.offer(new MmiStageAgentInfo(this));
        }
        if (role != DeviceRole2.AGENT) {
            this.stageQueue.offer(new MmiStagePartnerInfo(this));
        }
        this.startPollStageQueue();
    }

    /**
     * Queues three stages, or six when isDual150 is true: key maps 0 and 1 and an NV key command,
     * then the relay key maps 0 and 1 and an NV key stage. For example, with isDual150 false three
     * stages join whatever is already queued.
     */
    public void enqueueStages(boolean isDual150) {
        this.stageQueue.offer(new MmiKeyMapStage(this, 0));
        this.stageQueue.offer(new MmiKeyMapStage(this, 1));
        this.stageQueue.offer(new MmiStageNvkeyCommand(this, (short) -3370, 1));
        if (isDual150) {
            this.stageQueue.offer(new MmiKeyMapRelayStage(this, 0));
            this.stageQueue.offer(new MmiKeyMapRelayStage(this, 1));
            this.stageQueue.offer(new MmiStageNvKey(this, (short) -3370, 2));
        }
        this.startPollStageQueue();
    }

    /**
     * If a stage is already running, the queued stages wait until the response path polls them
     * after it finishes.
     */
    public void startPollStageQueue() {
        this.gLogger.d(LOG_TAG, "startPollStageQueue");
        try {
            if (this.cmdLock.tryLock() || this.cmdLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                if (this.currentStage == null) {
                    // poll returns null on an empty queue, which leaves the manager idle.
                    this.currentStage = (MmiStage) this.stageQueue.poll();
                    if (this.currentStage != null) {
                        this.currentStage.start();
                    }
                } else {
                    this.gLogger.d(LOG_TAG, "mCurrentStage is " + this.currentStage.getSimpleName());
                }
            }
        } catch (Exception e) {
            this.gLogger.e(e);
        } finally {
            if (this.cmdLock.isHeldByCurrentThread()) {
                this.cmdLock.unlock();
            }
        }
    }

    /**
     * Builds the packet and state listeners as inner classes over this manager's fields, then
     * stores the host and registers both listeners under one key.
     */
    public MmiManager(final AbstractHost connection) {
        super();
        this.listenerMgr = new ListenerDispatcher(3);
        final HostDataListener dataListener = new HostDataListener() {
            @Override
            public final boolean onHostPacketReceived(byte[] packet) {
                gLogger.d(LOG_TAG, "onHostPacketReceived");
                try {
                    // If cmdLock cannot be taken within 5 s, the packet is reported as handled and
                    // returns true without being examined.
                    if (!cmdLock.tryLock() && !cmdLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                        return true;
                    }
                    // A packet shorter than six bytes throws here; the catch below logs the
                    // exception and returns true.
                    int raceId = ByteUtil.bytesToU16(packet[5], packet[4]);
                    byte packetType = packet[1];
                    // Share-mode and app notifications are consumed here and never reach the
                    // current stage.
                    if (handleDeviceShareModeNotify(MmiManager.this, raceId, packet, packetType)
                            || handleAppNotify(MmiManager.this, raceId, packet)) {
                        return true;
                    }

                    // Partner detection runs on every packet that gets this far, whether or not a
                    // stage is waiting, and does not stop the packet from reaching the stage.
                    handlePartnerFound(MmiManager.this, raceId, packet, packetType);
                    if (currentStage != null) {
                        // A stage that is not waiting for a reply ignores the packet, and false is
                        // returned.
                        if (!currentStage.isWaitingResp()) {
                            gLogger.d(LOG_TAG, "mIsWaitingResp == false");
                            return false;
                        }
                        gLogger.d(LOG_TAG, "packet: " + ByteUtil.toHexString("", packet));
                        // Only a packet the stage recognises stops the timer; any other packet
                        // falls through to return false with the timer still running.
                        if (currentStage.isExpectedResp(raceId, packetType, packet)) {
                            stopRspTimer5();
                            currentStage.handleResp(raceId, packet, packetType);
                            if (currentStage.isRespStatusSuccess()) {
                                listenerMgr.notifySuccess(currentStage.getSimpleName());
                            } else {
                                // A retrying stage stays current, the queue does not advance, and
                                // the packet counts as handled.
                                if (currentStage.doRetry()) {
                                    return true;
                                }
                                // Without either stop flag, a failure falls through and the next
                                // stage starts as it would after a success, with no success
                                // notification.
                                if (stopOnFail || currentStage.isStopWhenFail()) {
                                    gLogger.d(LOG_TAG, "stop when fail");
                                    rspTimeoutMs = 2000;
                                    String simpleName = currentStage.getSimpleName();
                                    synchronized (MmiManager.this) {
                                        // Cleared before currentStage is dropped so that no later
                                        // poll can start a queued stage.
                                        if (stageQueue != null) {
                                            stageQueue.clear();
                                        }
                                    }
                                    currentStage.isCompleted();
                                    currentStage = null;
                                    connection.setDeviceName("AirohaMMI158x");
                                    gLogger.d(LOG_TAG, "gLorvevelMmiListenerMgr.onStopped()");
                                    listenerMgr.notifyStopped(simpleName);
                                    return true;
                                }
                            }
                            // The next stage starts at once on this thread while cmdLock is still
                            // held; an empty queue leaves the manager idle and resets the device
                            // name.
                            currentStage = (MmiStage) stageQueue.poll();
                            if (currentStage != null) {
                                gLogger.d(LOG_TAG, "mCurrentStage = " + currentStage.getSimpleName());
                                currentStage.start();
                            } else {
                                gLogger.d(LOG_TAG, "mCurrentStage == null");
                                connection.setDeviceName("AirohaMMI158x");
                            }
                            return true;
                        }
                        gLogger.d(LOG_TAG, "not the expected race ID or Type");
                    }
                } catch (Exception e2) {
                    // Any exception, including one from a short packet, is logged and the packet
                    // is counted as handled.
                    gLogger.e(e2);
                    return true;
                } finally {
                    if (cmdLock.isHeldByCurrentThread()) {
                        cmdLock.unlock();
                    }
                }
                // Reached when no stage is current or the packet did not match the current stage.
                return false;
            }

            @Override
            public final void onHostScheduleTimeout(TxScheduler.TxData txData) {
            }
        };

        final HostStateListener stateListener = new HostStateListener() {
            @Override
            public final void onHostError(final int errorCode) {
            }

            @Override
            public final void onHostWaitingConnectable() {
            }

            @Override
            public final void onHostConnected() {
            }

            @Override
            public final void onHostInitialized() {
                // Switches the transport to H4, then drops all queued stages and the current stage
                // so the new session starts idle.
                connection.setMode(Transport.Protocol.H4);
                try {
                    if (cmdLock.tryLock() || cmdLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                        stageQueue.clear();
                        currentStage = null;
                    }
                } catch (Exception e) {
                    gLogger.e(e);
                } finally {
                    if (cmdLock.isHeldByCurrentThread()) {
                        cmdLock.unlock();
                    }
                }
            }

            @Override
            public final void onHostDisconnected() {
                gLogger.d(LOG_TAG, "onHostDisconnected reopen flag: " + connection.enabled);
                // Cancels any pending response timeout first, then reopens the host only while its
                // enabled flag is set.
                stopRspTimer5();
                if (connection.enabled) {
                    connection.reopen();
                }
            }

        };

        this.connection = connection;
        this.connection.addStateListener("AirohaMmiMgr158x", stateListener);
        this.connection.addDataListener("AirohaMmiMgr158x", dataListener);
    }

    /**
     * Consumes type 90 packets with race id 2305 whose 16-bit value in bytes 6 and 7 is 12; byte 9
     * is passed on as the share-mode state only when byte 8 is 0 and byte 9 exists. Example: a
     * matching 9-byte packet is consumed and returns true, but sends no notification.
     */
    public static boolean handleDeviceShareModeNotify(MmiManager manager, int raceId, byte[] data, int packetType) {
        if (packetType == 90
                && raceId == 2305
                && data.length >= 9
                && ByteUtil.bytesToU16(data[7], data[6]) == 12) {
            manager.gLogger.d(LOG_TAG, "isDeviceShareModeNotify");
            if (data[8] == 0 && data.length >= 10) {
                manager.listenerMgr.notifyShareModeState(data[9]);
            }
            return true;
        }
        return false;
    }

    /**
     * Consumes two notify forms: type 92 with race id 11394, reported as a progress code, and type
     * 93 with one of five race ids, passed on whole through notifyResult; returning true keeps the
     * packet from the current stage.
     */
    public static boolean handleAppNotify(MmiManager manager, int raceId, byte[] packet) {
        LorvevelLogger gLogger = manager.gLogger;
        if (packet.length >= 9 && packet[1] == 92 && raceId == 11394) {
            AncLogHelper.logHexBytes("", packet,
                    AncLogHelper.logAndStartBuilder(gLogger, LOG_TAG,
                            "Get app common notify for status update from device.",
                            "notify packet = "),
                    gLogger, LOG_TAG);

            // Byte 7 becomes the high byte over byte 6: byte 6 = 0x02 and byte 7 = 0x01 give 258,
            // reported as progress code 458 with byte 8 as the value.
            int moduleId = packet[7] & 0xFF;
            int st = (moduleId << 8) + (packet[6] & 0xFF);

            gLogger.d(LOG_TAG, AncLogHelper.buildMessage("notifyUpdateDeviceStatus: module id = ", st, ", status code = ").append(packet[8]).toString());
            manager.listenerMgr.notifyProgress(st + 200, packet[8]);
            return true;
        }
        if (packet[1] == 93
                && (raceId == 8704
                || raceId == 8705
                || raceId == 8706
                || raceId == 8707
                || raceId == 8713)) {
            gLogger.d(LOG_TAG, AncLogHelper.logAndStartBuilder(gLogger, LOG_TAG,
                    "Get app le audio notify for data update from device.",
                    "notify packet = ").append(ByteUtil.toHexString("", packet)).toString());
            AncLogHelper.logAppended(packet[4], new StringBuilder("notifyUpdateDeviceStatus: raceId = ").append(ByteUtil.byteToHex(packet[5])), gLogger, LOG_TAG);
            manager.listenerMgr.notifyResult(raceId, packet);
            return true;
        }
        return false;
    }

    // Reads (type, value) pairs from the payload; a type of 5 marks the partner.
    public static void handlePartnerFound(MmiManager manager, int raceId, byte[] data, int packetType) {
        // Only types 91 and 93 with race id 3328 are parsed; any other packet leaves partnerInfo
        // unchanged.
        if (packetType == 91 || packetType == 93) {
            if (raceId == 3328) {
                ArrayList<FirmwareVersion> versions = new ArrayList<>();
                // Pairs start at byte 6, and a lone last byte is skipped: a 9-byte packet yields
                // one pair (bytes 6 and 7), a 10-byte packet two pairs (6 and 7, then 8 and 9).
                for (int i = 6; i < data.length - 1; i += 2) {
                    FirmwareVersion version = new FirmwareVersion();
                    version.majorVersion = data[i];
                    version.minorVersion = data[i + 1];
                    versions.add(version);
                }
                FirmwareVersion firmwareVersion = null;
                for (FirmwareVersion candidate : versions) {
                    // The first pair whose first byte is 5 wins; later matches are ignored.
                    if (candidate.majorVersion == 5) {
                        firmwareVersion = candidate;
                        break;
                    }
                }
                if (firmwareVersion == null) {
                    manager.gLogger.d(LOG_TAG, "partner not existing");
                } else {
                    manager.gLogger.d(LOG_TAG, "partner found");
                }
                manager.partnerInfo = firmwareVersion;
            }
        }
    }

    /**
     * Stops the response timer, resets the device name and unregisters both host listeners by the
     * key they were added under, then clears the dispatcher's listeners; queued stages and
     * currentStage are left as they are, and any exception is logged rather than thrown.
     */
    public final void destroy5() {
        this.gLogger.d(LOG_TAG, "destroy()");
        try {
            this.stopRspTimer5();
            if (this.connection != null) {
                this.connection.setDeviceName("AirohaMMI158x");
                this.connection.removeStateListener("AirohaMmiMgr158x");
                this.connection.removeDataListener("AirohaMmiMgr158x");
            }
            this.listenerMgr.clearListeners();
        } catch (Exception ex) {
            this.gLogger.e(ex);
        }
    }

    public void stopRspTimer5() {
        gLogger.d(LOG_TAG, "stopRspTimer()");
        try {
            // Waits up to 3 s for timerLock, and cancels nothing if it cannot be taken;
            // Timer.cancel discards the timer's scheduled tasks and ends its thread once any
            // running task finishes.
            if (this.timerLock.tryLock() || this.timerLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                if (this.rspTimer != null) {
                    this.rspTimer.cancel();
                    this.rspTimer = null;
                }
                if (this.rspTimeoutTask != null) {
                    this.rspTimeoutTask.cancel();
                    this.rspTimeoutTask = null;
                }
            }
        } catch (Exception e) {
            this.gLogger.e(e);
        } finally {
            if (this.timerLock.isHeldByCurrentThread()) {
                this.timerLock.unlock();
            }
        }
    }
}
