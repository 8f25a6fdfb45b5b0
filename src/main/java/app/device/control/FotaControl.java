/*
 * Bridges a FotaManagerEx firmware-update engine to the LorvevelFOTAControl interface for one
 * device. startDataTransfer, stopDataTransfer, requestDFUInfo and applyNewFirmware take the
 * ReentrantLock, trying at once and then waiting up to 10 seconds, and skip their work if it stays
 * busy. Two anonymous listeners registered in the constructor turn manager callbacks into shared
 * state: the progress fields, the state object's running flag and status, the side flag and the
 * firmware-info fields. requestDFUInfo starts a version query and waits on flowLock until the
 * response callback builds fotaInfo. Each status or progress change goes first to the per-transfer
 * listener and then to every registered listener.
 */
package app.device.control;

import android.os.Handler;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.ota.RofsInfo;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.FotaStatus;

import lorvevel.linker.LorvevelLinker;
import lorvevel.listeners.ListenerManager;
import connection.ConnectionType;
import connection.ServiceUuids;
import app.fota.FotaExListener;
import app.fota.FotaListener;
import app.fota.FotaManagerEx;
import app.fota.ListenerDispatcher;
import app.fota.stage.GetAgentClientVersionStage;
import app.host.AbstractHost;
import connection.BleConnection;
import connection.ConnectionParams;
import connection.SppConnectionParams;
import state.QueryState;
import device.DeviceRole2;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Adapts FotaManagerEx to LorvevelFOTAControl. Public operations are serialized by lock.
 * requestDFUInfo waits on flowLock for the replies, and manager callbacks update shared state and
 * notify both the per-transfer listener and the registered listeners.
 */
public final class FotaControl implements LorvevelFOTAControl {

    public final LorvevelLogger logger;
    public final LorvevelSdkManager state;
    public final LorvevelConnector context;

    public final LorvevelDevice device;
    public final FotaManagerEx fotaManager;

    /**
     * Listener passed to the latest startDataTransfer call; it is replaced, not added to, on each
     * start, and it hears every event before the registered listeners do.
     */
    public LorvevelFOTAControl.LorvevelFOTAStatusListener statusListener;
    /**
     * Registered listeners; registration, removal and both notify methods all synchronize on this
     * queue.
     */
    public final ConcurrentLinkedQueue<LorvevelFOTAControl.LorvevelFOTAStatusListener> listeners;

    /**
     * Each locking method tries this lock at once, then waits up to 10000 ms, and in finally
     * unlocks it only if the current thread holds it.
     */
    public final ReentrantLock lock;
    /**
     * Last value computed by onStage, kept before the one-lower adjustment applied when reporting;
     * it is not reset between transfers.
     */
    public int progress;
    /**
     * In dual mode this moves stage progress into the 50 to 100 half; the abort callback sets it
     * and each startDataTransfer clears it.
     */
    public boolean progressScaled;

    /**
     * Monitor that requestDFUInfo waits on and that both the response callback and
     * stopDataTransfer notify.
     */
    public final Object flowLock = new Object();
    /**
     * Controls progress halving in onStage and whether one or two replies complete a version
     * query; startDataTransfer and requestDFUInfo(target) overwrite it.
     */
    public boolean dualMode;

    /**
     * Set by the enabled-changed callback; onResponse uses it to decide which role's reply lands
     * in agentFwInfo.
     */
    public boolean rightSide;
    /**
     * The saved FOTA information about agent device.
     */
    public String agentFwInfo;

    /**
     * The saved FOTA information about partner device.
     */
    public String partnerFwInfo;

    /**
     * The FOTA information returned by requestDFUInfo.
     */
    public FotaInfo fotaInfo;

    /**
     * Builds both callback listeners, sets the defaults, creates a FotaManagerEx for the device's
     * target address and registers the two listeners with it under one tag.
     */
    public FotaControl(LorvevelSdkManager context, LorvevelConnector connector) {
        //fota listener
        final FotaExListener fotaExListener = new FotaExListener() {
            @Override
            public void onEnabledChanged(boolean isRightSide) {
                logger.d("AB155xFotaControl", "function = onAgentChannelReceived: isRightSide: " + isRightSide);
                rightSide = isRightSide;
            }

            // Treats this callback as the end of data transfer: reports 100, clears the running
            // flag and reports STATUS_REBOOT.
            @Override
            public void onStarted() {
                logger.d("AB155xFotaControl", "function = onTransferCompleted");
                notifyProgress(FotaControl.this, 100);
                state.isFotaRunning = false;
                state.fotaStatus = FotaStatus.STATUS_REBOOT;
                notifyStatus(FotaControl.this, state.fotaStatus);
            }

            // Final success step: clears the running flag and reports STATUS_SUCCEED.
            @Override
            public void onCompleted() {
                logger.d("AB155xFotaControl", "function = onDeviceRebooted");
                state.isFotaRunning = false;
                state.fotaStatus = FotaStatus.STATUS_SUCCEED;
                notifyStatus(FotaControl.this, state.fotaStatus);
            }

            @Override
            public void onFailed() {
                logger.d("AB155xFotaControl", "function = onCompleted");
            }

            @Override
            public void onCancelled() {
                logger.d("AB155xFotaControl", "function = onRhoNotification");
            }

            // Handles a failure report: clears the running flag and both file paths set by
            // startDataTransfer, then maps errorEnum to a FotaStatus with FotaStatus.getEnum and
            // reports it; stageEnum is only logged.
            @Override
            public void onProgress(int stageEnum, int errorEnum) {
                logger.d("AB155xFotaControl", "function = onFailed: stageEnum: " + stageEnum + "; errorEnum: " + errorEnum);
                state.isFotaRunning = false;
                fotaManager.filePath = null;
                fotaManager.binaryFile = null;

                FotaStatus fotaStatus = FotaStatus.getEnum(errorEnum);
                state.fotaStatus = fotaStatus;
                notifyStatus(FotaControl.this, state.fotaStatus);
            }

            // Example in dual mode: stageCurrent 80 gives 40, or 90 once progressScaled is set,
            // which is reported as 89; in single mode 80 stays 80 and 100 is reported as 99. This
            // way the first device of a dual transfer fills 0 to 50 and the second fills 50 to
            // 100.
            @Override
            public void onStage(int stageCurrent) {
                progress = stageCurrent;
                if(dualMode){
                    progress /= 2;
                    if(progressScaled) {
                        progress += 50;
                    }
                }

                // Values above 50 are reported one lower; the stored progress is unchanged
                notifyProgress(FotaControl.this, progress > 50 ? progress - 1 : progress);
            }
        };

        //fota listener
        final FotaListener fotaListener = new FotaListener() {
            @Override
            public void onEnabledChanged(boolean enabled) {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onFailed() {

            }

            // The only callback in this listener with a body; it moves later onStage values into
            // the upper half of a dual transfer.
            @Override
            public void onAborted() {
                progressScaled = true;
            }

            @Override
            public void onAppError(int appStage, int errorStage) {

            }

            @Override
            public void onVerified() {

            }

            @Override
            public void onPrepared() {

            }

            @Override
            public void onRebooted() {

            }

            @Override
            public void onResumed() {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onPaused() {

            }

            // Trace: with rightSide false an AGENT reply goes to agentFwInfo and a PARTNER reply
            // goes to partnerFwInfo; with rightSide true a PARTNER reply goes to agentFwInfo and
            // an AGENT reply goes to partnerFwInfo.
            @Override
            public void onResponse(byte role, String info) {
                if (
                        (role == DeviceRole2.AGENT.getId() && !rightSide) ||
                                (role == DeviceRole2.PARTNER.getId() && rightSide)
                ) {
                    agentFwInfo = info;
                } else {
                    partnerFwInfo = info;
                }
                // Single mode completes on the first reply and pairs it with null.
                if (!dualMode) {
                    synchronized (flowLock) {
                        fotaInfo = new FotaInfo(info, null);
                        logger.d("AB155xFotaControl", "state = notify FlowLock");
                        // Wakes the thread waiting in requestDFUInfo, if there is one; with no
                        // waiter the notify has no effect, but fotaInfo keeps its value.
                        flowLock.notify();
                    }
                } else if (agentFwInfo != null && partnerFwInfo != null) {
                    synchronized (flowLock) {
                        if (rightSide) {
                            fotaInfo = new FotaInfo(partnerFwInfo, agentFwInfo);
                        } else {
                            fotaInfo = new FotaInfo(agentFwInfo, partnerFwInfo);
                        }
                        logger.d("AB155xFotaControl", "state = notify FlowLock");
                        flowLock.notify();
                    }
                }
            }
        };

        logger = LorvevelLogger.getInstance();
        this.state = context;
        lock = new ReentrantLock();
        progress = 0;
        progressScaled = false;
        rightSide = false;
        // Dual mode is the default until a start or a target-specific query changes it.
        dualMode = true;

        this.context = connector;
        this.device = connector.device;
        final LorvevelLinker linker = connector.linker;

        listeners = new ConcurrentLinkedQueue<>();

        if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ||
                device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            device.getTargetAddr();
            ConnectionType connectionType = ConnectionType.SPP;
            BleConnection.ConnectionMode connectionMode = BleConnection.ConnectionMode.AUTO;
            UUID serviceUuid = ServiceUuids.SERVICE_UUID;
            UUID rxUuid = ServiceUuids.SERVICE_UUID;
            UUID txUuid = ServiceUuids.SERVICE_UUID;
            device.getRelatedDeviceMAC();
        }else{
            device.getTargetAddr();
            ConnectionType connectionType = ConnectionType.SPP;
            UUID serviceUuid = ServiceUuids.SERVICE_UUID;
        }

        // The manager is bound to the target address and the connector's linker; startDataTransfer
        // later chooses BLE or SPP parameters for the same address.
        fotaManager = new FotaManagerEx(device.getTargetAddr(), linker);
        // Register the FOTA-ex listener under this control's tag
        ListenerManager exListenerManager = fotaManager.listenerMgr;
        // Adds fotaExListener to the manager's listener store under the same tag used for
        // fotaListener, holding that store's monitor across both the check and the put.
        synchronized (exListenerManager) {
            if (!exListenerManager.listeners.contains("AB155xFotaControl")) {
                exListenerManager.logger.d("LorvevelFotaExListenerMgr", "addListener: tag = ".concat("AB155xFotaControl"));
                exListenerManager.listeners.put("AB155xFotaControl", fotaExListener);
            }
        }
        fotaManager.addListener("AB155xFotaControl", fotaListener);
    }

    @Override
    public LorvevelDevice getDevice() {
        return device;
    }

    @Override
    public FotaStatus getOTAStatus() {
        return state.fotaStatus;
    }

    /**<p>Notify the status of AB155x FOTA process. </p>
     * @param control The FOTA control whose listeners are notified.
     * @param status FOTA status.*/
    public static void notifyStatus(final FotaControl control, final FotaStatus status) {
        // Runs on whichever thread calls it, either a manager callback or the main-looper
        // runnable. A listener exception is not caught here, so it propagates to that caller and
        // the remaining listeners are skipped.
        LorvevelFOTAControl.LorvevelFOTAStatusListener statusListener = control.statusListener;
        if (null != statusListener) {
            statusListener.onFotaStatusChanged(status);
        }

        // Notify all listeners
        synchronized (control.listeners) {
            // Iterating under the queue's monitor stops register and unregister, which lock the
            // same monitor, from running in the middle of a notification.
            for (LorvevelFOTAControl.LorvevelFOTAStatusListener iterator : control.listeners) {
                iterator.onFotaStatusChanged(status);
            }
        }
    }

    /**<p> Notify the progress of AB155x FOTA process. </p>
     * @param control The FOTA control whose listeners are notified.
     * @param progress FOTA progress percent. */
    public static void notifyProgress(final FotaControl control, final int progress) {
        LorvevelFOTAControl.LorvevelFOTAStatusListener statusListener = control.statusListener;
        if (null != statusListener) {
            statusListener.onFotaProgressChanged(progress);
        }
        // Notify all listeners
        synchronized (control.listeners) {
            // Uses the same order and locking as notifyStatus: the per-transfer listener first,
            // then each registered listener.
            for (LorvevelFOTAControl.LorvevelFOTAStatusListener iterator : control.listeners) {
                iterator.onFotaProgressChanged(progress);
            }
        }
    }

    @Override
    public int getCurrentProgress() {
        // Returns the stored onStage value, which for values above 50 is one higher than the last
        // reported progress.
        return progress;
    }

    @Override
    public void preTransferInit() {

    }

    @Override
    public void postTransferCleanup() {

    }

    /**<p>Registers the LorvevelFOTAStatusListener.</p>
     * @param listener A listener class which extends {@link LorvevelFOTAControl.LorvevelFOTAStatusListener}.
     * @see #unregisterOTAStatusListener(LorvevelFOTAStatusListener)  */
    @Override
    public void registerOTAStatusListener(LorvevelFOTAStatusListener listener) {
        logger.d("AB155xFotaControl", "function = registerOTAStatusListener-begin");
        synchronized (listeners) {
            // The contains check keeps a listener from being queued twice. A listener that is
            // registered and also passed to startDataTransfer still hears each event twice.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        logger.d("AB155xFotaControl", "function = registerOTAStatusListener-end");
    }

    /**<p>Unregister the LorvevelFOTAStatusListener. </p>
     * @param listener A listener class which extend {@link LorvevelFOTAControl.LorvevelFOTAStatusListener}.
     */
    @Override
    public void unregisterOTAStatusListener(LorvevelFOTAStatusListener listener) {
        logger.d("AB155xFotaControl", "function = unregisterOTAStatusListener-begin");
        synchronized (listeners) {
            // Unregistering a listener that is not queued does nothing.
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
        logger.d("AB155xFotaControl", "function = unregisterOTAStatusListener-end");
    }

    /**<p>Start the data transfer of AB155x FOTA process.</p>
     * @param fotaSettings The configuration of data transfer.
     * @return Whether the FOTA process is running.*/
    @Override
    public boolean startDataTransfer(final FotaSettings fotaSettings, final LorvevelFOTAStatusListener statusListener) {
        logger.d("AB155xFotaControl", "function = startDataTransfer-begin");
        logger.d("AB155xFotaControl", "variable = isBackgroundFOTA: " + fotaSettings.isBackgroundFOTA());
        logger.d("AB155xFotaControl", "variable = BatteryLevelThrd: " + fotaSettings.getBatteryLevelThrd());
        try {
            // The untimed tryLock takes a free lock without waiting, and the timed call waits only
            // when that fails. If both fail, the body is skipped and the method returns whatever
            // isFotaRunning already held.
            if (lock.tryLock() || lock.tryLock(10000, TimeUnit.MILLISECONDS)) {
                progressScaled = false;

                this.statusListener = statusListener;

                final String filePathRight = fotaSettings.getRightBinFilePath();
                final String filePathLeft = fotaSettings.getLeftBinFilePath();

                // The right binary path goes into filePath and the left into binaryFile; the
                // failure callback sets both to null.
                fotaManager.filePath = filePathRight;
                fotaManager.binaryFile = filePathLeft;

                ConnectionParams connectionParams;

                // BLE and LEA devices get BleConnection parameters with the related device MAC and
                // zero retries; all other protocols get SPP parameters.
                if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ||
                        device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
                    BleConnection connectionParams1 = new BleConnection(device.getTargetAddr());
                    connectionParams = connectionParams1;
                    connectionParams.relatedDeviceMac = device.getRelatedDeviceMAC();
                    connectionParams1.retryCount = 0;
                }else{
                    connectionParams = new SppConnectionParams(device.getTargetAddr());
                }

                // Any target other than Dual selects single mode, which turns off the halving in
                // onStage and makes one reply enough in onResponse.
                dualMode = fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual;

                // state.isFotaRunning is set only after start2 returns. If start2 throws, the catch
                // reports EXCEPTION and false.
                fotaManager.start2(connectionParams, fotaSettings.getBatteryLevelThrd(), fotaSettings.isBackgroundFOTA(), dualMode);
                state.isFotaRunning = true;
                state.fotaStatus = FotaStatus.STATUS_STARTED;
                // STATUS_STARTED is delivered on the main looper. state.fotaStatus is read when the
                // runnable runs, so a status set by an earlier callback is what gets delivered.
                Handler handler = new Handler(context.linker.context.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        final FotaStatus status = state.fotaStatus;
                        notifyStatus(FotaControl.this, status);
                    }
                });
            }
        } catch (Exception e) {
            logger.e(e);
            state.fotaStatus = FotaStatus.EXCEPTION;
            state.isFotaRunning = false;
        } finally {
            // The check avoids the IllegalMonitorStateException that unlock throws when the lock
            // was never obtained or the timed wait was interrupted.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        logger.d("AB155xFotaControl", "function = startDataTransfer-end");
        return state.isFotaRunning;
    }

    /**<p> Try to cancel the data transfer of AB155x FOTA process.</p>
     * @return The result of DFU cancel.
     */
    @Override
    public boolean stopDataTransfer() {
        logger.d("AB155xFotaControl", "function = stopDataTransfer-begin");
        boolean result = false;
        // Wakes any requestDFUInfo waiter first. That method keeps holding lock while it waits on
        // flowLock, so without this notify the tryLock below could stall for up to the 5 s query
        // timeout.
        synchronized (flowLock) {
            logger.d("AB155xFotaControl", "state = notify FlowLock");
            flowLock.notify();
        }
        try {
            if (lock.tryLock() || lock.tryLock(10000, TimeUnit.MILLISECONDS)) {
                // true only means cancel returned without throwing; false means the lock was not
                // obtained or cancel threw.
                fotaManager.cancel();
                result = true;
            }
        } catch (Exception e) {
            logger.e(e);
            state.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        logger.d( "AB155xFotaControl", "function = stopDataTransfer-end");
        return result;
    }

    /**<p>Release the FOTA manager and remove its listeners.</p> */
    @Override
    public void destroy() {
        // Does not take lock, so it can run while another operation holds it. Queue and
        // host-listener teardown is wrapped in a try, so a failure there is logged and the
        // listener removal below still runs.
        logger.d("AB155xFotaControl", "function = destroy-begin");
        final FotaManagerEx fotaManager = this.fotaManager;
        fotaManager.logger.d("LorvevelFotaMgrEx", "destroy()");
        fotaManager.logger.e("LorvevelRaceFotaMgr", "destroy()");
        try {
            fotaManager.active = false;
            fotaManager.cancelPending();
            fotaManager.clearQueue();
            fotaManager.stopQueue();
            AbstractHost host = fotaManager.host();
            if (host != null) {
                host.removeDataListener("LorvevelRaceFotaMgr");
                fotaManager.host().removeStateListener("LorvevelRaceFotaMgr");
            }
        } catch (Exception e) {
            fotaManager.logger.e(e);
        }
        // Removes the dispatcher entry keyed by the manager's tag, then clears listenerMgr, which
        // held fotaExListener.
        ListenerDispatcher listenerDispatcher = fotaManager.listenerDispatcher;
        synchronized (listenerDispatcher) {
            listenerDispatcher.listeners.remove("LorvevelFotaMgrEx");
        }
        fotaManager.listenerMgr.clearListeners();
        logger.d( "AB155xFotaControl", "function = destroy-end");
    }

    /**<p>Try to request the DFU information about agent and partner device, to check the new version.</p>
     * @return the DFU information of this device. */
    @Override
    public FotaInfo requestDFUInfo() {
        // The result is whatever fotaInfo holds on return. That is the previous call's value if
        // the lock was not obtained, and null if no reply completed it before the wait ended.
        logger.d( "AB155xFotaControl", "function = requestDFUInfo-begin");
        try {
            if (lock.tryLock() || lock.tryLock(10000, TimeUnit.MILLISECONDS)) {
                // The query starts while this thread holds flowLock, and onResponse needs the same
                // monitor to publish and notify, so the reply cannot be signalled before wait
                // releases the monitor. Clearing the three fields first makes dual mode collect
                // two fresh replies.
                synchronized (flowLock) {
                    fotaInfo = null;
                    agentFwInfo = null;
                    partnerFwInfo = null;
                    // Dual mode queries both devices through queryAfterConnected2; single mode
                    // queues one version stage for the agent role and runs it.
                    if (dualMode) {
                        fotaManager.twsMode = true; fotaManager.queryAfterConnected2();
                    } else {
                        // Query the agent's firmware version only
                        fotaManager.logger.d("LorvevelRaceFotaMgr", "getSingleFwVersion");
                        fotaManager.twsMode = false;
                        fotaManager.prepareQueue();
                        QueryState.done = false;
                        fotaManager.taskQueue.offer(new GetAgentClientVersionStage(fotaManager, DeviceRole2.AGENT.getId()));
                        fotaManager.runQueue();
                    }
                    logger.d( "AB155xFotaControl", "state = FlowLock with timeout 5s");
                    // wait releases flowLock but keeps lock. It returns on a notify from
                    // onResponse or stopDataTransfer, after 5000 ms, or on a spurious wakeup, and
                    // fotaInfo is not re-checked, so any of these ends the call.
                    flowLock.wait(5000);
                }
            }
        } catch (Exception e) {
            logger.e(e);
            state.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        logger.d( "AB155xFotaControl", "function = requestDFUInfo-end");
        return fotaInfo;
    }

    /**<p> Request the DFU information for the given target; only Single queries one device.</p>
     * @param fotaInfoTarget The FOTA target.
     * @return The result of requestDFUInfo. */
    @Override
    public FotaInfo requestDFUInfo(final FotaSettings.FotaTargetEnum fotaInfoTarget) {
        // Sets dualMode before the lock is taken, so the choice also governs later transfer
        // callbacks and stays in effect even if requestDFUInfo cannot get the lock.
        switch (fotaInfoTarget) {
            case Single:
                dualMode = false;
                break;
            default:
                dualMode = true;
                break;
        }
        return requestDFUInfo();
    }

    /**
     * @param targetEnum The FOTA target.
     * @return Always null; not supported.*/
    @Override
    public RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum targetEnum) {
        return null;
    }

    /**
     * @param applyTargetInt The target to apply the new firmware to.
     * @return true once the commit was issued.*/
    @Override
    public boolean applyNewFirmware(int applyTargetInt) {
        logger.d( "AB155xFotaControl", "function = applyNewFirmware-begin");
        boolean result = false;
        try {
            // Returns false if the lock is not obtained or startCommitProcess throws; when it
            // throws, the status becomes EXCEPTION while isFotaRunning stays true.
            if (lock.tryLock() || lock.tryLock(10000, TimeUnit.MILLISECONDS)) {
                // running is marked true before the commit starts; true is returned once the
                // commit was issued.
                state.isFotaRunning = true;

                fotaManager.startCommitProcess(applyTargetInt);
                result = true;
            }
        } catch (Exception e) {
            logger.e(e);
            state.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        logger.d( "AB155xFotaControl", "function = applyNewFirmware-end");
        return result;
    }

}
