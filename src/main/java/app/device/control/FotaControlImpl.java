/*
 * Adapts the LorvevelFOTAControl interface onto one of two firmware-update managers. It uses
 * FotaManager2 with a FotaStateMachine when the device prefers LE Audio and is earbuds or a
 * headset, and FotaManager otherwise. The constructor picks BLE or SPP connection parameters and
 * builds the matching manager. Public calls take a shared ReentrantLock and go through the doMgr
 * helpers to that manager. Results come back through two listener objects: transferListener turns
 * progress, completion and failure into FotaStatus values sent to every status listener, and
 * agentListener collects device addresses. requestDFUInfo blocks on objForWait until those
 * addresses arrive or the timeout lapses, and stopDataTransfer can wake it early.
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
import com.lorvevel.sdk.api.utils.DeviceType;
import com.lorvevel.sdk.api.utils.FotaStatus;

import device.DeviceRole2;
import app.fota.state.FotaStateMachine;
import app.fota.tws.GetVersionStep;
import app.host.AbstractHost;
import connection.BleConnection;
import connection.SppConnectionParams;
import config.DualFotaConfig;
import app.host.HostStateListener;
import config.FotaFileInfo;
import fota.FotaAgentListener;
import fota.FotaCallback;
import fota.FotaManager;
import fota.FotaManager2;
import fota.FotaResult;
import connection.ConnectionType;
import lorvevel.linker.LorvevelLinker;
import connection.ConnectionParams;
import appmode.AppMode;
import mmi.flow.ProcessStage;
import mmi.flow.TwsStage;
import transfer.TransferTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class FotaControlImpl implements LorvevelFOTAControl {
    /**
     * Built by createManager only when isLeaProtocol is false at construction; otherwise it stays
     * null and every doMgr helper uses fotaManager2 instead.
     */
    public FotaManager fotaManager;

    public FotaManager2 fotaManager2;
    /**
     * Created only on the LE Audio path, wrapping fotaManager2; doMgrInitAndRun configures the
     * manager through this object's fotaManager field, and destroy sets it back to null.
     */
    public FotaStateMachine fotaStateMachine;

    /**
     * Last progress value after the dual-mode scaling in onProgressChanged, so it can be one
     * higher than the value last sent to listeners.
     */
    public int progress = 0;
    /**
     * Copied into the manager's protocolVersion by doMgrInitAndRun and used there as startMode in
     * background and adaptive modes; the two-argument constructor leaves it at 1 and the
     * three-argument one sets it to 2.
     */
    public int protocolType;
    /**
     * Written by agentListener and read by requestDFUInfo; both sides touch it inside synchronized
     * (objForWait), and requestDFUInfo resets it to null before each query.
     */
    public FotaInfo fotaInfo;
    /**
     * Serializes startDataTransfer, applyNewFirmware, requestDFUInfo and stopDataTransfer, so only
     * one of these runs its body at a time.
     */
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * Milliseconds. initConnection replaces the default with 8000 for BLE or LE Audio and 5000 for
     * SPP; requestDFUInfo waits this long, and the other locked methods wait twice as long for the
     * lock.
     */
    public int timeout = 5000;
    /**
     * True means both earbuds are updated (agent and partner); set by requestDFUInfo(target) and
     * again from the settings in startDataTransfer, and it controls progress scaling and address
     * pairing.
     */
    public boolean dual = true;
    /**
     * Set by onAgentAddressReceived's sibling callback onAgentChannelReceived; when true, the role
     * bytes in onAgentAddressReceived are read the other way round.
     */
    public boolean agentChannel = false;
    /**
     * Single listener supplied to startDataTransfer; it is notified before the registered queue,
     * so a listener that is both passed in and registered gets each event twice.
     */
    public LorvevelFOTAControl.LorvevelFOTAStatusListener statusListener;
    /**
     * Created in initConnection; notifiers and register/unregister all synchronize on it, even
     * though the queue is already concurrent, so each check-then-add and each full fan-out runs as
     * one step.
     */
    public ConcurrentLinkedQueue<LorvevelFOTAControl.LorvevelFOTAStatusListener> listeners;
    /**
     * Monitor used for the requestDFUInfo handshake: requestDFUInfo waits on it, and agentListener
     * or stopDataTransfer call notify on it.
     */
    public final Object objForWait = new Object();
    public LorvevelDevice device;
    public LorvevelLinker linker;
    public ConnectionParams connection;
    /**
     * Shared SDK state holder; fotaStatus and isFotaRunning on it are what getOTAStatus and
     * startDataTransfer report.
     */
    public final LorvevelSdkManager sdk;
    public final LorvevelConnector config;
    /**
     * Receives transfer events from whichever manager was created; createManager adds it to that
     * manager's callback list, once only.
     */
    public final FotaCallback transferListener = new FotaCallback() {
        // Forces the reported progress to 100, because onProgressChanged never reports more than
        // 99 once progress passes 50. The status becomes STATUS_REBOOT, not success; success is
        // reported later by onDeviceRebooted.
        @Override
        public final void onTransferCompleted() {
            logger.d("AB1568FotaControl", "function = onTransferCompleted");
            FotaControlImpl.this.notifyProgress(100);
            FotaControlImpl.this.sdk.isFotaRunning = false;
            FotaControlImpl fotaControlImpl = FotaControlImpl.this;
            LorvevelSdkManager sdkManager = fotaControlImpl.sdk;
            FotaStatus fotaStatus = FotaStatus.STATUS_REBOOT;
            sdkManager.fotaStatus = fotaStatus;
            notifyStatus(fotaControlImpl, fotaStatus);
        }

        @Override
        public final void onRhoCompleted() {
            logger.d("AB1568FotaControl", "function = onRhoCompleted");
        }

        // Final step of a successful update: clears the running flag and reports STATUS_SUCCEED to
        // all listeners.
        @Override
        public final void onDeviceRebooted() {
            logger.d("AB1568FotaControl", "function = onDeviceRebooted");
            FotaControlImpl.this.sdk.isFotaRunning = false;
            FotaControlImpl fotaControlImpl = FotaControlImpl.this;
            LorvevelSdkManager sdkManager = fotaControlImpl.sdk;
            FotaStatus fotaStatus = FotaStatus.STATUS_SUCCEED;
            sdkManager.fotaStatus = fotaStatus;
            notifyStatus(fotaControlImpl, fotaStatus);
        }

        // Clears the stored bin path through doMgrSetFilePath(null) so a later start has to supply
        // it again. The FotaStatus is picked by the FotaResult's ordinal position, so the two
        // enums must keep matching orders.
        @Override
        public final void onFailed(FotaResult fotaResult) {
            logger.d("AB1568FotaControl", "function = onFailed: errorEnum: " + fotaResult);
            FotaControlImpl.this.sdk.isFotaRunning = false;
            FotaControlImpl.this.doMgrSetFilePath(null);
            FotaControlImpl.this.sdk.fotaStatus = FotaStatus.getEnum(fotaResult.ordinal());
            FotaControlImpl fotaControlImpl = FotaControlImpl.this;
            notifyStatus(fotaControlImpl, fotaControlImpl.sdk.fotaStatus);
        }

        // Dual mode maps each earbud's 0-100 into half the bar. Example: the partner reports 80,
        // which becomes 40 + 50 = 90 and is sent as 89. The agent reporting 80 gives 40, sent as
        // is. In single mode 100 is sent as 99, so only onTransferCompleted ever reports 100.
        @Override
        public final void onProgressChanged(int i, DeviceRole2 earbudRole) {
            FotaControlImpl.this.progress = i;
            // In dual mode the agent reports 0-50 and the partner 50-100.
            if (FotaControlImpl.this.dual) {
                FotaControlImpl.this.progress /= 2;
                if (earbudRole == DeviceRole2.PARTNER) {
                    FotaControlImpl.this.progress += 50;
                }
            }
            // Values above 50 are sent one lower, holding the final 100 back for
            // onTransferCompleted.
            if (FotaControlImpl.this.progress > 50) {
                FotaControlImpl.this.notifyProgress(FotaControlImpl.this.progress - 1);
            } else {
                FotaControlImpl.this.notifyProgress(FotaControlImpl.this.progress);
            }
        }

        @Override
        public final void onQueryStarted() {
            logger.d("AB1568FotaControl", "function = onRhoNotification");
        }

        @Override
        public final void onCompleted() {
            logger.d("AB1568FotaControl", "function = onCompleted");
        }

        @Override
        public final void onRhoStarted() {
        }
    };
    /**
     * Only the address and channel callbacks act; the other notifications are accepted and
     * ignored.
     */
    public final FotaAgentListener agentListener = new FotaAgentListener() {
        @Override
        public final void onStateQueried() {
        }

        @Override
        public final void onStatusChanged() {
        }

        @Override
        public final void onBatteryReceived() {
        }

        @Override
        public final void onStagesCompleted() {
        }

        @Override
        public final void onTransmitIntervalChanged() {
        }

        @Override
        public final void onErrorMessage() {
        }

        // Sorts each reported address into agentMac or partnerMac using the role byte, flipped
        // when agentChannel is true. In single mode the first address received fills fotaInfo at
        // once. In dual mode fotaInfo is built only when both addresses are present, which wakes
        // requestDFUInfo.
        @Override
        public final void onAgentAddressReceived(byte b2, String str) {
            // The agent role byte with agentChannel false, or the partner role byte with
            // agentChannel true, both count as the agent address; every other byte, including
            // unknown ones, goes to partnerMac.
            if ((b2 == DeviceRole2.AGENT.getId() && !FotaControlImpl.this.agentChannel) || (b2 == DeviceRole2.PARTNER.getId() && FotaControlImpl.this.agentChannel)) {
                FotaControlImpl.this.agentMac = str;
            } else {
                FotaControlImpl.this.partnerMac = str;
            }
            if (!FotaControlImpl.this.dual) {
                synchronized (FotaControlImpl.this.objForWait) {
                    // Single target: the FotaInfo holds just this address, whatever role byte came
                    // with it.
                    FotaControlImpl.this.fotaInfo = new FotaInfo(str, null);
                    FotaControlImpl.this.logger.d("AB1568FotaControl", "state = notify FlowLock");
                    FotaControlImpl.this.objForWait.notify();
                }
                return;
            }
            // In dual mode the waiting thread is woken only after both addresses are in;
            // requestDFUInfo clears both before each query, so addresses from an earlier query
            // cannot complete this pair.
            if (FotaControlImpl.this.agentMac == null || FotaControlImpl.this.partnerMac == null) {
                return;
            }
            synchronized (FotaControlImpl.this.objForWait) {
                // With agentChannel set, the partner address is placed first in the FotaInfo and
                // the agent address second; otherwise the agent address comes first.
                if (FotaControlImpl.this.agentChannel) {
                    FotaControlImpl fotaControlImpl = FotaControlImpl.this;
                    fotaControlImpl.fotaInfo = new FotaInfo(fotaControlImpl.partnerMac, FotaControlImpl.this.agentMac);
                } else {
                    FotaControlImpl fotaControlImpl2 = FotaControlImpl.this;
                    fotaControlImpl2.fotaInfo = new FotaInfo(fotaControlImpl2.agentMac, FotaControlImpl.this.partnerMac);
                }
                FotaControlImpl.this.logger.d("AB1568FotaControl", "state = notify FlowLock");
                FotaControlImpl.this.objForWait.notify();
            }
        }

        // Must arrive before the address callbacks to affect how onAgentAddressReceived sorts
        // them; the flag keeps its value from earlier sessions.
        @Override
        public final void onAgentChannelReceived(boolean z) {
            StringBuilder sb = new StringBuilder("function = onAgentChannelReceived: isRightSide: ");
            sb.append(z);
            FotaControlImpl.this.logger.d("AB1568FotaControl", sb.toString());
            FotaControlImpl.this.agentChannel = z;
        }
    };
    public final LorvevelLogger logger = LorvevelLogger.getInstance();
    public String agentMac;
    public String partnerMac;

    /**
     * Called once from each constructor before createManager, which needs device, linker and
     * connection. It also creates the listener queue, so no notify or register call can run before
     * construction finishes.
     */
    public final void initConnection() {
        this.device = this.config.device;
        this.linker = this.config.linker;
        this.listeners = new ConcurrentLinkedQueue<>();
        // LE Audio uses the BLE parameter class too; only classic links get SppConnectionParams,
        // which decides the cast doMgrInitAndRun applies later.
        if (this.device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE || this.device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            this.timeout = 8000;
            BleConnection bleConnection = new BleConnection(this.device.getTargetAddr());
            bleConnection.relatedDeviceMac = this.device.getRelatedDeviceMAC();
            // Zero retries, so a failed connection attempt is not repeated by these parameters.
            bleConnection.retryCount = 0;
            this.connection = bleConnection;
        } else {
            this.timeout = 5000;
            this.connection = new SppConnectionParams(this.device.getTargetAddr());
        }
    }

    // LE Audio managers are only used for earbuds and headsets.
    public final boolean isLeaProtocol() {
        // Reads the static LorvevelSdkManager.instance, not this.sdk.
        if (this.device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            // Checked again on every call, and createManager built only the manager chosen at
            // construction, so this must keep giving the same answer for the life of the object.
            DeviceType deviceType = LorvevelSdkManager.instance.deviceType;
            if (deviceType == DeviceType.EARBUDS || deviceType == DeviceType.HEADSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fans one progress value out to the single status listener and then to every registered
     * listener, on the caller's thread.
     */
    public final void notifyProgress(int i) {
        LorvevelFOTAControl.LorvevelFOTAStatusListener lorvevelFOTAStatusListener = this.statusListener;
        if (lorvevelFOTAStatusListener != null) {
            lorvevelFOTAStatusListener.onFotaProgressChanged(i);
        }
        synchronized (this.listeners) {
            Iterator<LorvevelFOTAControl.LorvevelFOTAStatusListener> it = this.listeners.iterator();
            while (it.hasNext()) {
                it.next().onFotaProgressChanged(i);
            }
        }
    }

    /**
     * Same as the two-argument constructor except that protocolType ends at 2, so background and
     * adaptive runs send startMode 2; the first assignment of 1 is overwritten before it is read.
     */
    public FotaControlImpl(LorvevelSdkManager sdkManager, LorvevelConnector connector, int i) {
        this.protocolType = 1;
        this.sdk = sdkManager;
        this.config = connector;
        this.protocolType = 2;
        initConnection();
        createManager();
    }

    /**
     * Stops response timers, clears the stage queue and state, and detaches this manager's
     * listeners from its host by tag for whichever managers exist. The LE Audio manager also
     * clears its callback and listener lists, so transferListener and agentListener stop receiving
     * events from it.
     */
    @Override
    public final void destroy() {
        this.logger.d("AB1568FotaControl", "function = destroy-begin");
        FotaManager fotaManager = this.fotaManager;
        if (fotaManager != null) {
            fotaManager.logger.d("AirohaFotaMgr1568", "function = destroy()");
            fotaManager.stopRespTimers();
            fotaManager.isRunning = false;
            fotaManager.renewStageQueue2();
            fotaManager.resetState();
            AbstractHost session = fotaManager.host;
            if (session != null) {
                // The tag must match the one used when the listeners were added in
                // doMgrInitAndRun, or the removal finds nothing.
                session.removeStateListener("AirohaFotaMgr1568");
                fotaManager.host.removeDataListener("AirohaFotaMgr1568");
            }
        }
        FotaManager2 fotaManager2 = this.fotaManager2;
        if (fotaManager2 != null) {
            fotaManager2.logger.d("LorvevelLeaFotaMgr", "function = destroy()");
            fotaManager2.stopRespTimers();
            fotaManager2.fotaRunning = false;
            fotaManager2.renewStageQueue();
            fotaManager2.resetState();
            AbstractHost session = fotaManager2.currentHost;
            if (session != null) {
                session.removeStateListener("LorvevelLeaFotaMgr");
                fotaManager2.currentHost.removeDataListener("LorvevelLeaFotaMgr");
            }
            fotaManager2.stageQueue.clear();
            fotaManager2.fotaCallbacks.clear();
            fotaManager2.listeners.clear();
        }
        if (this.fotaStateMachine != null) {
            this.fotaStateMachine = null;
        }
        this.logger.d("AB1568FotaControl", "function = destroy-end");
    }

    @Override
    public final LorvevelDevice getDevice() {
        return this.device;
    }

    /**
     * Sets dual from the target (anything except Single counts as dual) and then runs the normal
     * query, which uses the flag to choose between one and two version steps.
     */
    @Override
    public final FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum fotaTargetEnum) {
        if (fotaTargetEnum == FotaSettings.FotaTargetEnum.Single) {
            this.dual = false;
        } else {
            this.dual = true;
        }
        this.logger.d("AB1568FotaControl", "variable = mIsMCSyncFOTA: " + this.dual);
        return requestDFUInfo();
    }

    @Override
    public final int getCurrentProgress() {
        return this.progress;
    }

    @Override
    public final FotaStatus getOTAStatus() {
        return this.sdk.fotaStatus;
    }

    @Override
    public final void postTransferCleanup() {
    }

    @Override
    public final void preTransferInit() {
    }

    /**
     * The contains check inside the lock keeps a listener from being added twice, even when two
     * threads register it at once.
     */
    @Override
    public final void registerOTAStatusListener(LorvevelFOTAControl.LorvevelFOTAStatusListener lorvevelFOTAStatusListener) {
        this.logger.d("AB1568FotaControl", "function = registerOTAStatusListener-begin");
        synchronized (this.listeners) {
            if (!this.listeners.contains(lorvevelFOTAStatusListener)) {
                this.listeners.add(lorvevelFOTAStatusListener);
            }
        }
        this.logger.d("AB1568FotaControl", "function = registerOTAStatusListener-end");
    }

    /**
     * Removing a listener that is not in the queue does nothing.
     */
    @Override
    public final void unregisterOTAStatusListener(LorvevelFOTAControl.LorvevelFOTAStatusListener lorvevelFOTAStatusListener) {
        this.logger.d("AB1568FotaControl", "function = unregisterOTAStatusListener-begin");
        synchronized (this.listeners) {
            if (this.listeners.contains(lorvevelFOTAStatusListener)) {
                this.listeners.remove(lorvevelFOTAStatusListener);
            }
        }
        this.logger.d("AB1568FotaControl", "function = unregisterOTAStatusListener-end");
    }

    /**
     * Runs once from the constructor. The LE Audio path wires transferListener and agentListener
     * into FotaManager2 and wraps it in a state machine. The other path also starts connecting to
     * the target address at once, and doMgrInitAndRun repeats that call later.
     */
    public final void createManager() {
        if (isLeaProtocol()) {
            this.fotaManager2 = new FotaManager2(this.linker, this.connection);
            List<FotaCallback> callbacks = this.fotaManager2.fotaCallbacks;
            if (!callbacks.contains(this.transferListener)) {
                callbacks.add(this.transferListener);
            }
            // agentListener is added without a duplicate check; the constructor is the only caller
            // here, so it is added once.
            this.fotaManager2.listeners.add(this.agentListener);
            this.fotaStateMachine = new FotaStateMachine(this.fotaManager2);
            return;
        }
        this.fotaManager = new FotaManager(this.linker, this.connection);
        this.fotaManager.connectDevice(this.device.getTargetAddr());
        List<FotaCallback> callbacks = this.fotaManager.listeners;
        if (!callbacks.contains(this.transferListener)) {
            callbacks.add(this.transferListener);
        }
        this.fotaManager.appListeners.add(this.agentListener);
    }

    /**
     * A null argument clears the stored path, which onFailed uses. Otherwise only the right bin
     * path from the settings is used; returns true on every path.
     */
    public final boolean doMgrSetFilePath(FotaSettings fotaSettings) {
        if (fotaSettings == null) {
            this.logger.d("AB1568FotaControl", "state = doMgrSetFilePath: fotaSettings is null");
            if (isLeaProtocol()) {
                this.fotaManager2.filePath = null;
            } else {
                this.fotaManager.agentFilePath = null;
            }
            return true;
        }
        if (isLeaProtocol()) {
            this.fotaManager2.filePath = fotaSettings.getRightBinFilePath();
        } else {
            this.fotaManager.agentFilePath = fotaSettings.getRightBinFilePath();
        }
        return true;
    }

    /**
     * Static so the anonymous callbacks can call it with the outer instance; same delivery order
     * as notifyProgress, status listener first, then the queue.
     */
    public static void notifyStatus(FotaControlImpl control, FotaStatus fotaStatus) {
        LorvevelFOTAControl.LorvevelFOTAStatusListener lorvevelFOTAStatusListener = control.statusListener;
        if (lorvevelFOTAStatusListener != null) {
            lorvevelFOTAStatusListener.onFotaStatusChanged(fotaStatus);
        }
        synchronized (control.listeners) {
            Iterator<LorvevelFOTAControl.LorvevelFOTAStatusListener> it = control.listeners.iterator();
            while (it.hasNext()) {
                it.next().onFotaStatusChanged(fotaStatus);
            }
        }
    }

    /**
     * Stops response timers before the cancel request so a pending timeout cannot fire during
     * cancellation; the dual flag passed in is the one stored on the manager by doMgrInitAndRun,
     * not this.dual.
     */
    public final void doMgrCancel() {
        if (isLeaProtocol()) {
            FotaManager2 fotaManager2 = this.fotaManager2;
            fotaManager2.logger.d("LorvevelLeaFotaMgr", "function = cancel()");
            fotaManager2.stopRespTimers();
            fotaManager2.cancelFota(fotaManager2.dualDeviceMode);
        } else {
            FotaManager fotaManager = this.fotaManager;
            fotaManager.logger.d("AirohaFotaMgr1568", "function = cancel()");
            fotaManager.stopRespTimers();
            fotaManager.cancelFota2(fotaManager.isDualMode);
        }
    }

    /**
     * Starts the commit step that makes the device apply the new image. It takes the manager's own
     * lock, so callers hold this.lock and then the manager lock, always in that order. Exceptions
     * are logged and absorbed here, so applyNewFirmware never sees them and does not set EXCEPTION
     * for them.
     */
    public final void doMgrCommit(int i) {
        if (isLeaProtocol()) {
            FotaManager2 fotaManager2 = this.fotaManager2;
            ReentrantLock commitLock = fotaManager2.getLock();
            LorvevelLogger mgrLogger = fotaManager2.logger;
            mgrLogger.d("LorvevelLeaFotaMgr", "function = startCommitProcess: batteryThrd: " + i);
            try {
                // Tries at once, then waits up to 5000 ms; if both attempts fail, the commit is
                // skipped without any status change.
                if (commitLock.tryLock() || commitLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                    fotaManager2.stopRespTimers();
                    fotaManager2.renewStageQueue();
                    fotaManager2.resetState();
                    fotaManager2.currentHost.setDeviceName("LorvevelFOTA");
                    // The commit counter and flag start again from zero before TWS or single
                    // commit is chosen by the manager's stored dual mode.
                    fotaManager2.commitCounter = 0;
                    fotaManager2.commitInProgress = true;
                    if (fotaManager2.dualDeviceMode) {
                        fotaManager2.startTwsCommit(i);
                    } else {
                        fotaManager2.startSingleCommit(i);
                    }
                    FotaManager2.currentRole = DeviceRole2.AGENT;
                    fotaManager2.notifyStateObservers(ProcessStage.Commit);
                }
            } catch (Exception e) {
                mgrLogger.e(e);
            } finally {
                if (commitLock.isHeldByCurrentThread()) {
                    commitLock.unlock();
                }
            }
        } else {
            FotaManager fotaManager = this.fotaManager;
            ReentrantLock commitLock = fotaManager.getLock();
            LorvevelLogger mgrLogger = fotaManager.logger;
            mgrLogger.d("AirohaFotaMgr1568", "function = startCommitProcess: batteryThrd: " + i);
            try {
                if (commitLock.tryLock() || commitLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                    fotaManager.stopRespTimers();
                    fotaManager.renewStageQueue2();
                    fotaManager.resetState();
                    fotaManager.host.setDeviceName("LorvevelFOTA");
                    fotaManager.mRetryCountForRhoAndCommit = 0;
                    fotaManager.mIsDoingCommit = true;
                    if (fotaManager.isDualMode) {
                        fotaManager.startTwsCommit2(i);
                    } else {
                        // Only the single-device path sets the stage to Commit here before
                        // starting.
                        fotaManager.mFotaStage = mmi.flow.FotaStage.Commit;
                        fotaManager.startSingleCommit2(i);
                    }
                    FotaManager.currentRole = DeviceRole2.AGENT;
                }
            } catch (Exception e) {
                mgrLogger.e(e);
            } finally {
                if (commitLock.isHeldByCurrentThread()) {
                    commitLock.unlock();
                }
            }
        }
    }

    /**
     * Resets progress and configures the active manager for a new run; called from
     * startDataTransfer with the lock held. The buffer size is given in KB, so 4 becomes 4096
     * bytes, and it is stored in a static field shared by all instances. The LE Audio path ends by
     * queueing an Initialize stage notification, while the other path connects or queries
     * directly.
     */
    public final void doMgrInitAndRun(int batteryThreshold, int partialReadLengthKb, boolean isBackground, boolean isAdaptive) {
        this.progress = 0;
        if (isLeaProtocol()) {
            FotaStateMachine stateMachine = this.fotaStateMachine;
            stateMachine.fotaManager.protocolVersion = this.protocolType;
            boolean isTws = this.dual;
            LorvevelLogger stateLogger = stateMachine.logger;
            stateLogger.d("LorvevelLeaFotaStateMachine", "lowBatteryThreshold = " + batteryThreshold);
            stateLogger.d("LorvevelLeaFotaStateMachine", "isBackground = " + isBackground);
            stateLogger.d("LorvevelLeaFotaStateMachine", "mIsTws = " + isTws);
            // isAgent receives the dual flag, and isTwsResume is cleared so the run starts fresh
            // rather than resuming.
            stateMachine.isAgent = isTws;
            stateMachine.isTwsResume = false;
            FotaManager2 fotaManager2 = stateMachine.fotaManager;
            fotaManager2.logger.d("LorvevelLeaFotaMgr", "function = init()");
            fotaManager2.batteryThreshold = batteryThreshold;
            FotaManager2.defaultBufferSize = partialReadLengthKb * 1024;
            fotaManager2.dualDeviceMode = isTws;
            fotaManager2.agentFotaStarted = false;
            fotaManager2.cancelRequested = false;
            fotaManager2.commitInProgress = false;
            fotaManager2.needsReset = false;
            FotaManager2.checkRelayFlag = false;
            // Adaptive starts off and is switched on below only for background runs that request
            // it.
            fotaManager2.isAdaptive = false;
            if (isBackground) {
                FotaFileInfo sendParams = fotaManager2.singleFotaConfig;
                // Background and adaptive runs send the control's protocolType (1 or 2) as
                // startMode and use a 200 ms response timeout; active runs below always use
                // startMode 2 and a 0 timeout.
                int version = sendParams.startMode = fotaManager2.protocolVersion;
                DualFotaConfig receiveParams = fotaManager2.dualFotaConfig;
                receiveParams.startMode = version;
                if (isAdaptive) {
                    fotaManager2.isAdaptive = true;
                    receiveParams.appMode = sendParams.appMode = AppMode.Adaptive;
                } else {
                    receiveParams.appMode = sendParams.appMode = AppMode.Background;
                }
                receiveParams.respTimeout = 200;
                sendParams.respTimeout = 200;
            } else {
                FotaFileInfo sendParams = fotaManager2.singleFotaConfig;
                sendParams.startMode = 2;
                DualFotaConfig receiveParams = fotaManager2.dualFotaConfig;
                receiveParams.startMode = 2;
                AppMode mode = sendParams.appMode = AppMode.Active;
                sendParams.respTimeout = 0;
                receiveParams.appMode = mode;
                receiveParams.respTimeout = 0;
            }
            FotaManager2.currentRole = DeviceRole2.AGENT;
            fotaManager2.renewStageQueue();
            fotaManager2.notifyStateObservers(ProcessStage.Initialize);
        } else {
            this.fotaManager.connectDevice(this.device.getTargetAddr());
            FotaManager fotaManager = this.fotaManager;
            fotaManager.protocolVersion = this.protocolType;
            boolean isTws = this.dual;
            fotaManager.logger.d("AirohaFotaMgr1568", "function = start()");
            fotaManager.isStarted = true;
            fotaManager.deviceBatteryThrd = batteryThreshold;
            fotaManager.mRetryCountForRhoAndCommit = 0;
            fotaManager.mActingDualAction = TwsStage.UNKNOWN;
            fotaManager.mFotaStage = mmi.flow.FotaStage.UNKNOWN;
            FotaManager.chunkSize = partialReadLengthKb * 1024;
            fotaManager.isDualMode = isTws;
            fotaManager.isTransferStarted = false;
            fotaManager.mIsDoingRoleSwitch = false;
            fotaManager.isTwsCommit = false;
            fotaManager.mIsDeviceCancelled = false;
            fotaManager.mIsDoingCommit = false;
            FotaManager.checkRespFlag = false;
            fotaManager.isAdaptive = false;
            if (isBackground) {
                FotaFileInfo sendParams = fotaManager.agentConfig;
                int version = sendParams.startMode = fotaManager.protocolVersion;
                DualFotaConfig receiveParams = fotaManager.partnerConfig;
                receiveParams.startMode = version;
                if (isAdaptive) {
                    fotaManager.isAdaptive = true;
                    receiveParams.appMode = sendParams.appMode = AppMode.Adaptive;
                } else {
                    receiveParams.appMode = sendParams.appMode = AppMode.Background;
                }
                receiveParams.respTimeout = 200;
                sendParams.respTimeout = 200;
                fotaManager.isLongPacketMode = true;
                fotaManager.attemptCount = 3;
                // delayMs is static on TransferTask, so this 200 ms delay, or the 0 set in active
                // mode, applies to every transfer task.
                TransferTask.delayMs = 200;
            } else {
                FotaFileInfo sendParams = fotaManager.agentConfig;
                sendParams.startMode = 2;
                DualFotaConfig receiveParams = fotaManager.partnerConfig;
                receiveParams.startMode = 2;
                AppMode mode = sendParams.appMode = AppMode.Active;
                sendParams.respTimeout = 0;
                receiveParams.appMode = mode;
                receiveParams.respTimeout = 0;
                fotaManager.isLongPacketMode = false;
                fotaManager.attemptCount = 0;
                TransferTask.delayMs = 0;
            }
            fotaManager.renewStageQueue2();
            fotaManager.isRunning = true;
            // If the link already exists the query starts at once; otherwise the connection
            // listener is handed over in the connect call and attached to the new host, keyed by
            // the same tag destroy uses to remove it.
            if (fotaManager.connectionManager.isConnected(fotaManager.deviceAddress)) {
                fotaManager.queryAfterConnected();
            } else {
                HashMap<String, HostStateListener> map = new HashMap<>();
                map.put("AirohaFotaMgr1568", fotaManager.connectionListener);
                ConnectionParams host = fotaManager.connectionParams;
                fotaManager.deviceAddress = host.address;
                // The cast follows initConnection: GATT_LE parameters were built as BleConnection
                // and all others as SppConnectionParams.
                if (host.connectionType == ConnectionType.GATT_LE) {
                    fotaManager.host = fotaManager.connectionManager.connect((BleConnection) host, map);
                } else {
                    fotaManager.host = fotaManager.connectionManager.connect((SppConnectionParams) host, map);
                }
                AbstractHost session = fotaManager.host;
                // A null host means the connect call produced no session, so no listeners are
                // attached and nothing else starts from here.
                if (session != null) {
                    session.addStateListener("AirohaFotaMgr1568", fotaManager.connectionListener);
                    fotaManager.host.addDataListener("AirohaFotaMgr1568", fotaManager.packetListener);
                }
            }
        }
    }

    /**
     * Queues a version step for the agent and, in dual mode, one for the partner, then starts the
     * queue. Clearing the cancel flag and renewing the queue first means an earlier cancel or
     * leftover steps cannot stop the query. requestDFUInfo waits for the resulting address
     * callbacks.
     */
    public final void doMgrQueryFwVersion() {
        if (isLeaProtocol()) {
            FotaManager2 fotaManager2 = this.fotaManager2;
            if (this.dual) {
                fotaManager2.cancelRequested = false;
                fotaManager2.logger.d("LorvevelLeaFotaMgr", "function = getTwsFwVersion()");
                fotaManager2.renewStageQueue();
                FotaManager2.checkRelayFlag = false;
                fotaManager2.stageQueue.offer(new GetVersionStep(fotaManager2, DeviceRole2.AGENT.getId()));
                fotaManager2.stageQueue.offer(new GetVersionStep(fotaManager2, DeviceRole2.PARTNER.getId()));
                fotaManager2.startStageQueue();
                return;
            } else {
                fotaManager2.cancelRequested = false;
                fotaManager2.logger.d("LorvevelLeaFotaMgr", "function = getSingleFwVersion()");
                fotaManager2.renewStageQueue();
                FotaManager2.checkRelayFlag = false;
                fotaManager2.stageQueue.offer(new GetVersionStep(fotaManager2, DeviceRole2.AGENT.getId()));
                fotaManager2.startStageQueue();
                return;
            }
        }
        FotaManager fotaManager = this.fotaManager;
        if (this.dual) {
            fotaManager.mIsDeviceCancelled = false;
            fotaManager.logger.d("AirohaFotaMgr1568", "function = getTwsFwVersion()");
            fotaManager.renewStageQueue2();
            FotaManager.checkRespFlag = false;
            fotaManager.mStagesQueue.offer(new GetVersionStep(fotaManager, DeviceRole2.AGENT.getId()));
            fotaManager.mStagesQueue.offer(new GetVersionStep(fotaManager, DeviceRole2.PARTNER.getId()));
            fotaManager.startPollStageQueue();
        } else {
            fotaManager.mIsDeviceCancelled = false;
            fotaManager.logger.d("AirohaFotaMgr1568", "function = getSingleFwVersion()");
            fotaManager.renewStageQueue2();
            FotaManager.checkRespFlag = false;
            fotaManager.mStagesQueue.offer(new GetVersionStep(fotaManager, DeviceRole2.AGENT.getId()));
            fotaManager.startPollStageQueue();
        }
    }

    /**
     * Returns sdk.isFotaRunning: true once the run is started, false after an exception, and the
     * unchanged earlier value if the lock is not obtained within twice the timeout (16 s for BLE,
     * 10 s for SPP). For a dongle it writes a battery threshold of -1 into the caller's settings
     * object.
     */
    @Override
    public final boolean startDataTransfer(FotaSettings fotaSettings, LorvevelFOTAControl.LorvevelFOTAStatusListener lorvevelFOTAStatusListener) {
        ReentrantLock reentrantLock = this.lock;
        this.logger.d("AB1568FotaControl", "function = startDataTransfer-begin");
        this.logger.d("AB1568FotaControl", "variable = mLorvevelSDK.mDeviceType: " + this.sdk.deviceType.getName());
        if (this.sdk.deviceType == DeviceType.DONGLE) {
            this.logger.d("AB1568FotaControl", "function = startDataTransfer: set battery level threshold as -1 for dongle");
            fotaSettings.setBatteryLevelThrd(-1);
        }
        this.logger.d("AB1568FotaControl", "variable = FotaMode: " + fotaSettings.getFotaMode());
        this.logger.d("AB1568FotaControl", "variable = BatteryLevelThrd: " + fotaSettings.getBatteryLevelThrd());
        this.logger.d("AB1568FotaControl", "variable = FotaTarget: " + fotaSettings.getFotaTarget().toString());
        try {
            if (reentrantLock.tryLock() || reentrantLock.tryLock(this.timeout * 2, TimeUnit.MILLISECONDS)) {
                this.statusListener = lorvevelFOTAStatusListener;
                // Overrides any target set earlier by requestDFUInfo(target); only the Dual target
                // counts as dual here.
                this.dual = fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual;
                this.logger.d("AB1568FotaControl", "variable = mIsMCSyncFOTA: " + this.dual);
                boolean isBackground;
                boolean isAdaptive;
                // Background gives background without adaptive, Adaptive gives both flags true,
                // and every other mode runs active with both false.
                switch (fotaSettings.getFotaMode()) {
                    case Background:
                        isAdaptive = false;
                        isBackground = true;
                        break;
                    case Adaptive:
                        isBackground = true;
                        isAdaptive = true;
                        break;
                    default:
                        isBackground = false;
                        isAdaptive = false;
                        break;
                }
                // The path must be set before doMgrInitAndRun, since the run is configured and
                // started inside that call.
                doMgrSetFilePath(fotaSettings);
                doMgrInitAndRun(fotaSettings.getBatteryLevelThrd(), fotaSettings.getPartialReadFlashLengthKB(), isBackground, isAdaptive);
                this.sdk.isFotaRunning = true;
                this.sdk.fotaStatus = FotaStatus.STATUS_STARTED;
                // STARTED is posted to the main looper so listeners get it on the main thread; the
                // runnable reads fotaStatus when it runs, so a failure recorded first would be
                // delivered instead of STARTED.
                new Handler(this.config.linker.context.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        FotaControlImpl fotaControlImpl = FotaControlImpl.this;
                        notifyStatus(fotaControlImpl, fotaControlImpl.sdk.fotaStatus);
                    }
                });
            }
        } catch (Exception e) {
            this.logger.e(e);
            this.sdk.fotaStatus = FotaStatus.EXCEPTION;
            this.sdk.isFotaRunning = false;
        } finally {
            if (reentrantLock.isHeldByCurrentThread()) {
                reentrantLock.unlock();
            }
        }
        this.logger.d("AB1568FotaControl", "function = startDataTransfer-end");
        return this.sdk.isFotaRunning;
    }

    /**
     * Blocks the caller for up to timeout ms (5 s for SPP, 8 s for BLE) waiting for the device
     * addresses, and returns null if they do not arrive. The lock stays held during the wait, so
     * other locked calls queue behind it; stopDataTransfer wakes the wait first to avoid that
     * delay.
     */
    @Override
    public final FotaInfo requestDFUInfo() {
        this.logger.d("AB1568FotaControl", "function = requestDFUInfo-begin");
        try {
            if (this.lock.tryLock() || this.lock.tryLock(this.timeout, TimeUnit.MILLISECONDS)) {
                // Clearing the fields and starting the query inside the monitor means no callback
                // can publish fotaInfo until wait releases the monitor, so an early notify cannot
                // be lost.
                synchronized (this.objForWait) {
                    this.fotaInfo = null;
                    this.agentMac = null;
                    this.partnerMac = null;
                    if (this.sdk.deviceType == DeviceType.DONGLE) {
                        this.logger.d("AB1568FotaControl", "function = requestDFUInfo: set battery level threshold as -1 for dongle");
                        if (isLeaProtocol()) {
                            FotaManager2 fotaManager2 = this.fotaManager2;
                            fotaManager2.logger.d("LorvevelLeaFotaMgr", "set battery thrd: -1");
                            fotaManager2.batteryThreshold = -1;
                        } else {
                            FotaManager fotaManager = this.fotaManager;
                            fotaManager.logger.d("AirohaFotaMgr1568", "set battery thrd: -1");
                            fotaManager.deviceBatteryThrd = -1;
                        }
                    }
                    doMgrQueryFwVersion();
                    this.logger.d("AB1568FotaControl", "state = FlowLock with timeout 5s");
                    // wait gives up objForWait so agentListener can enter its synchronized block
                    // and notify; any notify, including the one from stopDataTransfer, ends the
                    // wait even when fotaInfo is still null.
                    this.objForWait.wait(this.timeout);
                }
            }
        } catch (Exception e) {
            this.logger.e(e);
            this.sdk.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            }
        }
        this.logger.d("AB1568FotaControl", "function = requestDFUInfo-end");
        return this.fotaInfo;
    }

    /**
     * Leaves protocolType at 1, which background and adaptive runs send as startMode.
     */
    public FotaControlImpl(LorvevelSdkManager sdkManager, LorvevelConnector connector) {
        this.protocolType = 1;
        this.sdk = sdkManager;
        this.config = connector;
        initConnection();
        createManager();
    }

    /**
     * Commits the transferred image. A dongle always uses a battery threshold of -1 instead of the
     * given value. isFotaRunning is set before the commit starts and is cleared later by the
     * transfer callbacks. Returns false on every path.
     */
    @Override
    public final boolean applyNewFirmware(int i) {
        ReentrantLock reentrantLock = this.lock;
        LorvevelLogger lorvevelLogger = this.logger;
        lorvevelLogger.d("AB1568FotaControl", "function = applyNewFirmware-begin");
        try {
            if (reentrantLock.tryLock() || reentrantLock.tryLock(this.timeout * 2, TimeUnit.MILLISECONDS)) {
                this.sdk.isFotaRunning = true;
                if (this.sdk.deviceType == DeviceType.DONGLE) {
                    lorvevelLogger.d("AB1568FotaControl", "function = applyNewFirmware: set battery level threshold as -1 for dongle");
                    i = -1;
                }
                doMgrCommit(i);
            }
        } catch (Exception e) {
            lorvevelLogger.e(e);
            this.sdk.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (reentrantLock.isHeldByCurrentThread()) {
                reentrantLock.unlock();
            }
        }
        lorvevelLogger.d("AB1568FotaControl", "function = applyNewFirmware-end");
        return false;
    }

    @Override
    public final RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum fotaTargetEnum) {
        return null;
    }

    /**
     * Notifies objForWait before taking the lock so that a requestDFUInfo blocked in wait, while
     * holding the lock, returns and frees it. Returns true only when the lock was obtained and the
     * cancel request was issued.
     */
    @Override
    public final boolean stopDataTransfer() {
        this.logger.d("AB1568FotaControl", "function = stopDataTransfer-begin");
        boolean z;
        synchronized (this.objForWait) {
            this.logger.d("AB1568FotaControl", "state = notify FlowLock");
            this.objForWait.notify();
            z = false;
        }
        try {
            if (this.lock.tryLock() || this.lock.tryLock(this.timeout * 2, TimeUnit.MILLISECONDS)) {
                doMgrCancel();
                z = true;
            }
        } catch (Exception e) {
            this.logger.e(e);
            this.sdk.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            }
        }
        this.logger.d("AB1568FotaControl", "function = stopDataTransfer-end");
        return z;
    }
}
