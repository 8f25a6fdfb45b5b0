/*
 * Runs a queue of MMI command stages over a host transport one at a time and routes incoming
 * packets. enqueueStage and enqueueStageWithFlag add a passthrough-status stage and call
 * startNextStage, which starts it only when no stage is current. The data listener first lets the
 * share-mode, app and partner handlers inspect each packet. It then hands an expected response to
 * the current stage and, on success or final failure, moves to the next queued stage or stops.
 * RspTimeoutTask covers a stage whose response never arrives, and packetLock serialises every
 * change to currentStage across the packet, timeout and start paths.
 */
package mmi;

import app.fota.ListenerDispatcher;
import app.fota.data.FirmwareVersion;
import app.host.AbstractHost;
import app.host.HostDataListener;
import app.host.HostStateListener;
import app.host.TxScheduler;
import app.mmi4.MmiCommand;
import app.mmi4.MmiStageSetPassthroughStatusCommand;
import app.transport.Transport;
import bytes.ByteUtil;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class MmiManager implements LorvevelMmiManager {

	private static final String TAG = "AirohaMmiMgr1568";

	public final LorvevelLogger logger = LorvevelLogger.getInstance();
	public final AbstractHost transport;
	/**
	 * Stages waiting to run, in FIFO order; the head is polled into currentStage only when none is
	 * running or the running one finishes or fails without retry.
	 */
	public final ConcurrentLinkedQueue stageQueue = new ConcurrentLinkedQueue();
	/**
	 * The stage whose response is awaited; null means idle. Every read and write of it in this
	 * class happens while packetLock is held.
	 */
	public MmiCommand currentStage;
	/**
	 * Reset to 2000 ms when a stage times out or stops on failure.
	 */
	public int rspTimeoutMs = 2000;
	public RspTimeoutTask rspTimeoutTask;
	public Timer rspTimer;
	/**
	 * When true, a stage that fails without retry ends the whole queue with notifyStopped instead
	 * of advancing or reporting a timeout.
	 */
	public boolean stopRequested = false;
	public final ListenerDispatcher listenerMgr = new ListenerDispatcher(2);
	
    public final ReentrantLock packetLock = new ReentrantLock();
    /**
     * Taken only by stopRspTimer4; the packet handler already holds packetLock when it calls that,
     * so on that path packetLock is taken before timerLock.
     */
    public final ReentrantLock timerLock = new ReentrantLock();
    /**
     * Partner entry found by the latest matching notify in handlePartnerNotify, or null when that
     * list had none.
     */
    public FirmwareVersion partner;


    /**
     * Returns true for a share-mode notify (type 0x5A, ID 0x0901, value 0x0C built from bytes 7
     * and 6) so the caller stops there; the state in byte 9 is forwarded only when byte 8 is 0 and
     * the packet has at least 10 bytes, otherwise the packet is still consumed.
     */
    public static boolean handleShareModeNotify(MmiManager mgr, int mRaceId, byte[] notifyPacket, int mRaceType) {
        boolean isDeviceShareModeNotify = false;
        if (mRaceType == 0x5A && mRaceId == 0x0901 && notifyPacket.length >= 9
                && ByteUtil.bytesToShort(notifyPacket[7], notifyPacket[6]) == 0x0C) {
            isDeviceShareModeNotify = true;
            mgr.logger.d(TAG, "isDeviceShareModeNotify");

            byte mShareModeState = 0;
            if (notifyPacket[8] == 0 && notifyPacket.length >= 10) {
                mShareModeState = notifyPacket[9];
                mgr.listenerMgr.notifyShareModeState(mShareModeState);
            }
        }
        return isDeviceShareModeNotify;
    }

    /** true = consumed */
    public static boolean handleAppNotify(MmiManager mgr, int mRaceId, byte[] notifyPacket) {
        // Two kinds are consumed: type 0x5C with ID 0x2C82 and at least 9 bytes, and type 0x5D
        // with one of five le audio IDs; anything else returns false so the caller keeps
        // processing.
        boolean consumed = true;
        if(notifyPacket.length >= 9 && notifyPacket[1] == 0x5C && mRaceId == 0x2C82){
            mgr.logger.d(TAG, "Get app common notify for status update from device.");
            mgr.logger.d(TAG, new StringBuilder().append("notify packet = ").append(ByteUtil.toHexString("", notifyPacket)).toString());
            // Module ID is little-endian at offsets 6–7; for example 0x03 then 0x00 gives 3, which
            // is reported below as progress 203 because 200 is added.
            int mModuleId = ((notifyPacket[7] & 0xFF) << 8) + (notifyPacket[6] & 0xFF);
            if (mModuleId == 0x06) {
                // Module 6 carries a slot state at offsets 9–10; a shorter packet is consumed
                // without any notification.
                if (notifyPacket.length >= 11) {
                    mgr.listenerMgr.notifySlotState(
                            ByteUtil.bytesToShort(notifyPacket[10], notifyPacket[9]));
                }
            } else {
                mgr.logger.d(TAG, new StringBuilder().append("notifyUpdateDeviceStatus: module id = ").append(mModuleId).append(", status code = ").append(notifyPacket[8]).toString());
                mgr.listenerMgr.notifyProgress(mModuleId + 200, notifyPacket[8]);
            }
        } else if (notifyPacket[1] == 0x5D && (mRaceId == 0x2200 || mRaceId == 0x2201 || mRaceId == 0x2202 || mRaceId == 0x2203 || mRaceId == 0x2209)) {
            mgr.logger.d(TAG, "Get app le audio notify for data update from device.");
            mgr.logger.d(TAG, new StringBuilder().append("notify packet = ").append(ByteUtil.toHexString("", notifyPacket)).toString());
            mgr.logger.d(TAG, new StringBuilder().append("notifyUpdateDeviceStatus: raceId = ").append(ByteUtil.byteToHex(notifyPacket[5])).append(ByteUtil.byteToHex(notifyPacket[4])).toString());
            // The whole packet goes on with its race ID, so parsing of the le audio payload is
            // left to the listener.
            mgr.listenerMgr.notifyResult(mRaceId, notifyPacket);
        } else {
            consumed = false;
        }
        return consumed;
    }

    /**
     * Does not consume the packet: the caller still offers it to the current stage afterwards. A
     * type 0x5D packet reaches here with ID 0x0D00 because that ID is not in handleAppNotify's
     * 0x5D list.
     */
    public static void handlePartnerNotify(MmiManager mgr, int mRaceId, byte[] notifyPacket, int mRaceType) {
        if((mRaceType == 0x5b || mRaceType == 0x5d)&& mRaceId == 0x0D00){
            // Payload after the header is a list of byte pairs; an entry whose first byte is 5 is the partner
            ArrayList<FirmwareVersion> idSet = new ArrayList<>();
            // Pairs start at offset 6, and the bound length - 1 drops an odd trailing byte; a
            // 10-byte packet yields pairs at 6–7 and 8–9.
            for (int i = 6; i < notifyPacket.length - 1; i += 2) {
                FirmwareVersion firmwareVersion = new FirmwareVersion();
                firmwareVersion.majorVersion = notifyPacket[i];
                firmwareVersion.minorVersion = notifyPacket[i + 1];
                idSet.add(firmwareVersion);
            }
            FirmwareVersion newid = null;
            for (FirmwareVersion id : idSet) {
                if(id.majorVersion == 5){
                    newid = id;
                    break;
                }
            }
            if(newid == null){
            	mgr.logger.d(TAG,"partner not existing");
            }
            else{
            	mgr.logger.d(TAG,"partner found");
            }
            // Overwritten on each matching notify, so a list without a partner entry clears an
            // earlier one.
            mgr.partner = newid;
        }
    }

    /**
     * The tag check and the put both happen while holding the dispatcher's monitor.
     */
    public final void addListener(String tag, MmiListener listener) {
        ListenerDispatcher dispatcher = listenerMgr;
        synchronized (dispatcher) {
            if (listener != null && !dispatcher.listeners.contains(tag)) {
                dispatcher.lorvevelLogger.d("LorvevelMmiListenerMgr", "addListener: tag = ".concat(tag));
                dispatcher.listeners.put(tag, listener);
            }
        }
    }

    /**
     * Fires when a stage's response does not arrive in time. A stage that can retry is left
     * current; otherwise the queue is emptied, the stage dropped, and listeners get notifyStopped
     * if the stage or manager asks to stop on failure, or notifyResponseTimeout otherwise.
     */
    public final class RspTimeoutTask extends TimerTask {

        public final void run() {
            logger.d(TAG, "RspTimeoutTask()");
            rspTimeoutMs = 2000;
            String mStageName;
            try {
                // Waits up to 5 s for packetLock so it cannot race the packet handler; if the lock
                // is still not obtained, the timeout is dropped and nothing changes.
                if (packetLock.tryLock() || packetLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                    if (rspTimer != null) {
                        rspTimer.cancel();
                    }
                    rspTimer = null;
                    if (currentStage != null) {
                    	// Captured before currentStage is cleared, since the name is reported
                    	// afterwards.
                    	mStageName = currentStage.getSimpleName();
                        logger.d(TAG, new StringBuilder().append(mStageName).append(": RspTimeoutTask").toString());
                        if (!currentStage.doRetry()) {
                            synchronized (MmiManager.this) {
                                if (stageQueue != null) {
                                    // Cleared under the manager monitor.
                                    stageQueue.clear();
                                }
                            }
                            // Read before currentStage is nulled below, after which this call
                            // would throw.
                            boolean stopWhenFail = currentStage.isStopWhenFail();
                            currentStage = null;
                            transport.setDeviceName("AirohaMMI1568");
                            if (stopWhenFail || stopRequested) {
                                logger.d(TAG, "doRetry() return false, stop");
                                logger.d(TAG, "gLorvevelMmiListenerMgr.onStopped()");

                                listenerMgr.notifyStopped(mStageName);
                                return;
                            }
                            logger.d(TAG, "gLorvevelMmiListenerMgr.onResponseTimeout()");
                            listenerMgr.notifyResponseTimeout();
                            return;
                        }
                        // doRetry returned true: the stage stays current and no next stage is
                        // started.
                        return;
                    }
                    // No current stage: only the device name is reset.
                    currentStage = null;
                    transport.setDeviceName("AirohaMMI1568");
                }
            } catch (Exception e) {
                logger.e(e);
			} finally {
                // The early returns still pass through here, so the lock is released on every path
                // that took it.
                if (packetLock.isHeldByCurrentThread()) {
                    packetLock.unlock();
                }
            }
        }
    }

    /**
     * Cancels and forgets both the Timer and its task so neither fires later; if timerLock is not
     * obtained within 3 s, nothing is cancelled.
     */
    public final void stopRspTimer4() {
        LorvevelLogger lorvevelLogger = logger;
        lorvevelLogger.d(TAG, "stopRspTimer()");
        try {
            if (timerLock.tryLock() || timerLock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                if (rspTimer != null) {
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

	private final HostDataListener dataListener = new HostDataListener() {
		
		// Returns true when the packet counts as handled: a notify consumed by the share-mode or
		// app handlers, a matching response to the current stage, a lock timeout or an exception.
		// Returns false when there is no current stage, it is not waiting, or the packet does not
		// match.
		public final boolean onHostPacketReceived(byte[] packet) {
            try {
                if (packetLock.tryLock() || packetLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                    byte mRaceType = packet[1];
                    // Race ID combines offsets 5 and 4 in the same high/low order the le audio log
                    // prints them.
                    int mRaceId = ByteUtil.bytesToU16(packet[5], packet[4]);
                    // Short-circuit order: the app handler only sees packets that were not
                    // share-mode notifies.
                    if (handleShareModeNotify(MmiManager.this, mRaceId, packet, mRaceType) || handleAppNotify(MmiManager.this, mRaceId, packet)) {
                        return true;
                    }
                    handlePartnerNotify(MmiManager.this, mRaceId, packet, mRaceType);
                    if (MmiManager.this.currentStage != null) {
                        if (!MmiManager.this.currentStage.isWaitingResp()) {
                            logger.d(TAG, "mIsWaitingResp == false");
                        } else {
                            logger.d(TAG, "packet: " + ByteUtil.toHexString("", packet));
                            if (MmiManager.this.currentStage.isExpectedResp(mRaceId, mRaceType, packet)) {
                                // Cancelled before handling so a pending timeout cannot later act
                                // on whichever stage becomes current next.
                                MmiManager.this.stopRspTimer4();
                                MmiManager.this.currentStage.handleResp(mRaceId, packet, mRaceType);
                                if (MmiManager.this.currentStage.isRespStatusSuccess()) {
                                    // Listeners run while packetLock is held; the lock is
                                    // reentrant, so a listener that enqueues a stage passes
                                    // through startNextStage, sees this stage still current and
                                    // leaves the new one queued for the poll below.
                                    listenerMgr.notifySuccess(MmiManager.this.currentStage.getSimpleName());
                                } else if (MmiManager.this.currentStage.doRetry()) {
                                    return true;
                                } else if (MmiManager.this.stopRequested || MmiManager.this.currentStage.isStopWhenFail()) {
                                    logger.d(TAG, "stop when fail");
                                    rspTimeoutMs = 2000;
                                    String stageName = MmiManager.this.currentStage.getSimpleName();
                                    synchronized (MmiManager.this) {
                                        if (stageQueue != null) {
                                            stageQueue.clear();
                                        }
                                    }
                                    MmiManager.this.currentStage.isActive();
                                    MmiManager.this.currentStage = null;
                                    transport.setDeviceName("AirohaMMI1568");
                                    logger.d(TAG, "gLorvevelMmiListenerMgr.onStopped()");
                                    listenerMgr.notifyStopped(stageName);
                                    return true;
                                }
                                // Reached after success, or after a failure that neither retries
                                // nor stops; in that failure case nothing is reported here and the
                                // queue simply advances.
                                MmiManager.this.currentStage = (MmiCommand) stageQueue.poll();
                                if (MmiManager.this.currentStage != null) {
                                    logger.d(TAG, "mCurrentStage = " + MmiManager.this.currentStage.getSimpleName());
                                    MmiManager.this.currentStage.start();
                                    return true;
                                }
                                // Queue empty: the manager goes idle with currentStage null.
                                logger.d(TAG, "mCurrentStage == null");
                                transport.setDeviceName("AirohaMMI1568");
                                return true;
                            }
                            logger.d(TAG, "not the expected race ID or Type");

                        }
                    }

                } else {
                    // Lock not obtained in time: report the packet as handled
                    return true;
                }
            } catch (Exception e) {
                logger.e(e);
                return true;
            } finally {
                if (packetLock.isHeldByCurrentThread()) {
                    packetLock.unlock();
                }
            }
            return false;
		}

		public final void onHostScheduleTimeout(TxScheduler.TxData data) {
		}
	};

	/**
	 * Both enqueue methods add a passthrough-status stage with the given flag and differ only in
	 * the last constructor argument (2 here, 0 below); the stage starts at once only when nothing
	 * is current.
	 */
	public final void enqueueStageWithFlag(boolean flag) {
		stageQueue.offer(new MmiStageSetPassthroughStatusCommand(this, flag, 2));
		startNextStage();
	}

	public final void enqueueStage(boolean flag) {
		stageQueue.offer(new MmiStageSetPassthroughStatusCommand(this, flag, 0));
		startNextStage();
	}

	/**
	 * If packetLock is not obtained within 5 s or a stage is already current, the queued stage
	 * waits until the packet handler polls it after the current one completes.
	 */
	public final void startNextStage() {
        logger.d(TAG, "startPollStageQueue");
        try {
            if (packetLock.tryLock() || packetLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                MmiCommand nextStage;
                if (currentStage == null) {
                    nextStage = (MmiCommand) stageQueue.poll();
                    currentStage = nextStage;
                    if (nextStage != null) {
                        nextStage.start();
                    }
                    return;
                }
                logger.d(TAG, "mCurrentStage is " + currentStage.getSimpleName());
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (packetLock.isHeldByCurrentThread()) {
                packetLock.unlock();
            }
        }
    }

	/**
	 * Unregisters both host listeners by the same TAG the constructor used and drops all MMI
	 * listeners; any exception is only logged.
	 */
	public final void destroy4() {
        logger.d(TAG, "destroy()");
        try {
            stopRspTimer4();
            if (transport != null) {
                transport.setDeviceName("AirohaMMI1568");
                transport.removeStateListener(TAG);
                transport.removeDataListener(TAG);
            }
            listenerMgr.clearListeners();
        } catch (Exception e) {
			logger.e(e);
        }
    }

	private final HostStateListener stateListener = new HostStateListener() {
		
		// Sets the transport to H4 and discards any leftover queue and current stage under
		// packetLock, so the next enqueue starts from idle.
		public final void onHostInitialized() {
			transport.setMode(Transport.Protocol.H4);
            ReentrantLock lock = packetLock;
            try {
                if (lock.tryLock() || lock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                    stageQueue.clear();
                    currentStage = null;
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (packetLock.isHeldByCurrentThread()) {
                    packetLock.unlock();
                }
            }
		}

		@Override
		public void onHostWaitingConnectable() {
		}

		public final void onHostConnected() {
		}

		// Stops the timer so a timeout cannot fire for a stage whose link is gone; the transport
		// is reopened only when its enabled flag is set.
		public final void onHostDisconnected() {
            logger.d(TAG, new StringBuilder().append("onHostDisconnected reopen flag: ").append(transport.enabled).toString());
            stopRspTimer4();
            if (transport.enabled) {
                transport.reopen();
            }
		}

		public final void onHostError(int result) {
		}
	};

    /**
     * Field initializers run before this body, so both listeners are non-null when registered
     * under TAG, the tag destroy4 removes them by.
     */
    public MmiManager(AbstractHost mTransport) {
        transport = mTransport;
        transport.addStateListener(TAG, stateListener);
        transport.addDataListener(TAG, dataListener);
    }
}
