/*
 * Runs a firmware update for one or two devices through a relay manager, and reports progress and
 * status to registered listeners through the SDK's FOTA control interface. Construction picks a
 * BLE or SPP connection from the device's preferred protocol, builds a RelayFotaManager on it, and
 * hooks in two callback objects: managerListener for transfer events and agentListener for side
 * and version reports. requestDFUInfo queues a version query and blocks on flowLock until
 * agentListener fills fotaInfo or five seconds pass. startDataTransfer checks the bin files,
 * configures the manager and starts or connects; applyNewFirmware then starts the commit. The
 * query, start, stop and apply calls take the shared ReentrantLock, and status goes into the
 * shared SDK manager's fotaStatus and isFotaRunning fields.
 */
package control;

import android.os.Handler;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.ota.RofsInfo;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.FotaStatus;

import app.device.control.LorvevelConnector;
import app.device.control.LorvevelSdkManager;
import appmode.AppMode;
import connection.BleConnection;
import connection.ConnectionParams;
import connection.SppConnectionParams;
import device.DeviceRole2;
import mmi.flow.FotaStage;
import mmi.flow.TwsStage;
import fota.FotaAgentListener;
import fota.FotaCallback;
import fota.FotaResult;
import fota.RelayFotaManager;
import app.host.HostStateListener;
import connection.ConnectionType;
import lorvevel.linker.LorvevelLinker;
import app.fota.tws.GetVersionStep;
import bytes.ByteUtil;
import worker.FotaStep;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Its fields are public and are changed both by the manager's callbacks and by the caller's
 * thread. Only the fotaInfo handoff goes through a monitor (flowLock).
 */
public final class RelayFotaControl
        implements LorvevelFOTAControl {
    private static final String MODULE = "AB1568RelayFotaControl";
    /**
     * True selects the two-side flow. The version callback then waits for both sides before waking
     * requestDFUInfo, and startFota copies the flag into the manager's isCancelledWithResume,
     * which picks the TWS commit in startCommit. startDataTransfer sets it from the target
     * setting, and the single-target requestDFUInfo clears it.
     */
    public boolean isDualChip;
    /**
     * Monitor that hands the version result from agentListener to the thread blocked in
     * requestDFUInfo. stopDataTransfer also notifies it so that a waiting query is released.
     */
    public final Object flowLock;
    /**
     * Shared SDK manager. Its fotaStatus and isFotaRunning are written here, and its chipName and
     * chipType choose the bin file checks.
     */
    public final LorvevelSdkManager state;
    /**
     * Supplies the device and the linker. Through the linker it also supplies the context whose
     * main looper receives the posted start status.
     */
    public final LorvevelConnector config;
    public final LorvevelLogger logger;
    public LorvevelDevice device;
    /**
     * Listener passed to startDataTransfer. It is notified before the registered queue and is
     * replaced on every start.
     */
    public LorvevelFOTAStatusListener statusListener;
    /**
     * Registered listeners, created fresh in initConnection. Notification loops and
     * register/unregister also synchronize on this queue.
     */
    public ConcurrentLinkedQueue<LorvevelFOTAStatusListener> listeners;
    /**
     * Manager built in initFotaManager on the connection chosen by initConnection. Every transfer,
     * query, commit and cancel is delegated to it.
     */
    public RelayFotaManager fotaMgr;
    public final FotaCallback managerListener;

    /**
     * Serializes the query, start, stop and apply calls. Each call tries once without waiting,
     * then waits 5 or 10 seconds, and skips its work entirely if the lock is still held.
     */
    public final ReentrantLock lock = new ReentrantLock();

    public ConnectionParams connection;


    /**
     * Result of the last version query. requestDFUInfo resets it to null first, so a timed-out
     * query returns null.
     */
    public FotaInfo fotaInfo;
    /**
     * Combined progress from 0 to 100 over both sides. Agent reports map to 0..50 and partner
     * reports to 50..100.
     */
    public int progress;
    /**
     * Side flag from onAgentChannelReceived. It decides which reported version is stored as left
     * and which side's version comes first in fotaInfo.
     */
    public boolean isRightSide = false;
    public String leftInfo;
    public String rightInfo;
    public LorvevelLinker connectionConfig;
    /**
     * Copied into the manager on each start. The two-argument constructor leaves it at 1 and the
     * three-argument one sets 2; active mode in startFota forces 2 regardless.
     */
    public int startMode = 1;




    /**
     * Callbacks are built before state and config are stored. initConnection must then run before
     * initFotaManager, because the manager is built from the device, linker and connection params
     * that initConnection fills.
     */
    public RelayFotaControl(LorvevelSdkManager state, LorvevelConnector config) {
        logger = LorvevelLogger.getInstance();
        this.progress = 0;
        this.isDualChip = true;
        this.flowLock = new Object();

        this.managerListener = new FotaCallback() {
            @Override
            public final void onDeviceRebooted() {
                logger.d(MODULE, "function = onDeviceRebooted");
                // A reboot ends the run. It clears the running flag and reports STATUS_SUCCEED,
                // storing it in the shared state in the same expression.
                state.isFotaRunning = false;
                notifyStatus(RelayFotaControl.this, state.fotaStatus = FotaStatus.STATUS_SUCCEED);
            }

            @Override
            public final void onProgressChanged(int progress, DeviceRole2 role) {
                // Once the total reaches 100, later reports are dropped, so a late side report
                // cannot pull the total back below 100.
                if (RelayFotaControl.this.progress == 100) {
                    logger.d(MODULE, "state = TotalProgress is 100 so skip");
                } else if (role == DeviceRole2.AGENT && RelayFotaControl.this.progress == 0 && progress == 100) {
                    // the agent's 100% before any progress is ignored
                } else {
                    // Each side's 0..100 is halved and the partner's is offset by 50. For example,
                    // agent 60 gives 30, and partner 60 gives 30 + 50 = 80; integer division turns
                    // partner 99 into 49 + 50 = 99.
                    RelayFotaControl.this.progress = progress / 2;
                    if (role == DeviceRole2.PARTNER) {
                        RelayFotaControl.this.progress += 50;
                    }

                    notifyProgress(RelayFotaControl.this.progress);
                }
            }

            @Override
            public final void onRhoCompleted() {
                logger.d(MODULE, "function = onRhoCompleted");
            }

            @Override
            public final void onTransferCompleted() {
                logger.d(MODULE, "function = onTransferCompleted");
                // Progress is forced to 100 before STATUS_REBOOT is reported. Because of the 100
                // check above, any progress reports that follow are ignored.
                notifyProgress(100);
                state.isFotaRunning = false;
                notifyStatus(RelayFotaControl.this, state.fotaStatus = FotaStatus.STATUS_REBOOT);
            }

            @Override
            public final void onCompleted() {
                logger.d(MODULE, "function = onCompleted");
            }

            @Override
            public final void onRhoStarted() {
                logger.d(MODULE, "function = onRhoNotification");
            }

            @Override
            public final void onQueryStarted() {

            }

            @Override
            public final void onFailed(FotaResult errorEnum) {
                logger.d(MODULE, "function = onFailed: errorEnum: " + errorEnum);
                state.isFotaRunning = false;
                // The null branch of setFilePaths clears the manager's paths, so the failed run's
                // files are not kept.
                setFilePaths(null);
                // The status is looked up by the failure's ordinal, so this mapping depends on
                // FotaResult and FotaStatus keeping matching orders.
                state.fotaStatus = FotaStatus.getEnum(errorEnum.ordinal());
                notifyStatus(RelayFotaControl.this, state.fotaStatus);
            }
        };

        // Receives side and version reports from the manager. The version report is what completes
        // a pending requestDFUInfo.
        this.agentListener = new FotaAgentListener() {
            @Override
            public final void onAgentChannelReceived(boolean isRightSide) {
                logger.d(MODULE, "function = onAgentChannelReceived: isRightSide: " + isRightSide);
                // Stored for the version reports that follow, which use it to tell left from
                // right.
                RelayFotaControl.this.isRightSide = isRightSide;
            }

            @Override
            public final void onBatteryReceived() {

            }

            @Override
            public final void onAgentAddressReceived(byte requester, String fwVersion) {
                // A report counts as left when the agent requested it and the agent is not on the
                // right, or when the partner requested it and the agent is on the right. For
                // example, with isRightSide true, a partner report goes to leftInfo and an agent
                // report goes to rightInfo.
                if (requester == DeviceRole2.AGENT.getId() && !RelayFotaControl.this.isRightSide || requester == DeviceRole2.PARTNER.getId() && RelayFotaControl.this.isRightSide) {
                    leftInfo = fwVersion;
                } else {
                    rightInfo = fwVersion;
                }

                // In single-chip mode the first report completes the query, and the second
                // FotaInfo value is null.
                if (!isDualChip) {
                    synchronized (flowLock) {
                        fotaInfo = new FotaInfo(fwVersion, null);
                        logger.d(MODULE, "state = notify FlowLock");
                        flowLock.notify();
                    }
                } else {
                    // In dual mode, waking waits until both sides have answered. If only one
                    // answers, requestDFUInfo times out and returns null.
                    if (leftInfo != null && rightInfo != null) {
                        synchronized (flowLock) {
                            // The agent's own version goes first. When the agent is on the right,
                            // that is rightInfo.
                            if (isRightSide) {
                                fotaInfo = new FotaInfo(rightInfo, leftInfo);
                            } else {
                                fotaInfo = new FotaInfo(leftInfo, rightInfo);
                            }

                            logger.d(MODULE, "state = notify FlowLock");
                            flowLock.notify();
                        }
                    }
                }
            }

            @Override
            public final void onErrorMessage() {

            }

            @Override
            public final void onStateQueried() {

            }

            @Override
            public final void onStagesCompleted() {

            }

            @Override
            public final void onStatusChanged() {

            }

            @Override
            public final void onTransmitIntervalChanged() {

            }
        };

        this.state = state;
        this.config = config;
        this.initConnection();
        this.initFotaManager();
    }

    /**
     * Wires the same two callback objects as the two-argument constructor, but sets startMode to 2
     * before the connection and manager are initialized.
     */
    public RelayFotaControl(LorvevelSdkManager state, LorvevelConnector config, int timeout) {
        logger = LorvevelLogger.getInstance();
        this.progress = 0;
        this.isDualChip = true;
        this.flowLock = new Object();

        this.managerListener = new FotaCallback() {
            @Override
            public final void onDeviceRebooted() {
                logger.d(MODULE, "function = onDeviceRebooted");
                state.isFotaRunning = false;
                notifyStatus(RelayFotaControl.this, state.fotaStatus = FotaStatus.STATUS_SUCCEED);
            }

            @Override
            public final void onProgressChanged(int progress, DeviceRole2 role) {
                if (RelayFotaControl.this.progress == 100) {
                    logger.d(MODULE, "state = TotalProgress is 100 so skip");
                } else if (role == DeviceRole2.AGENT && RelayFotaControl.this.progress == 0 && progress == 100) {
                    // the agent's 100% before any progress is ignored
                } else {
                    // Same halving and partner offset as the first constructor's callback: partner
                    // 20 gives 10 + 50 = 60.
                    RelayFotaControl.this.progress = progress / 2;
                    if (role == DeviceRole2.PARTNER) {
                        RelayFotaControl.this.progress += 50;
                    }

                    notifyProgress(RelayFotaControl.this.progress);
                }
            }

            @Override
            public final void onRhoCompleted() {
                logger.d(MODULE, "function = onRhoCompleted");
            }

            @Override
            public final void onTransferCompleted() {
                logger.d(MODULE, "function = onTransferCompleted");
                notifyProgress(100);
                state.isFotaRunning = false;
                notifyStatus(RelayFotaControl.this, state.fotaStatus = FotaStatus.STATUS_REBOOT);
            }

            @Override
            public final void onCompleted() {
                logger.d(MODULE, "function = onCompleted");
            }

            @Override
            public final void onRhoStarted() {
                logger.d(MODULE, "function = onRhoNotification");
            }

            @Override
            public final void onQueryStarted() {

            }

            @Override
            public final void onFailed(FotaResult errorEnum) {
                logger.d(MODULE, "function = onFailed: errorEnum: " + errorEnum);
                state.isFotaRunning = false;
                setFilePaths(null);
                state.fotaStatus = FotaStatus.getEnum(errorEnum.ordinal());
                notifyStatus(RelayFotaControl.this, state.fotaStatus);
            }
        };

        this.agentListener = new FotaAgentListener() {
            @Override
            public final void onAgentChannelReceived(boolean isRightSide) {
                logger.d(MODULE, "function = onAgentChannelReceived: isRightSide: " + isRightSide);
                RelayFotaControl.this.isRightSide = isRightSide;
            }

            @Override
            public final void onBatteryReceived() {

            }

            @Override
            public final void onAgentAddressReceived(byte requester, String fwVersion) {
                // Same left/right rule as the first constructor: an agent report with isRightSide
                // false is stored as leftInfo.
                if (requester == DeviceRole2.AGENT.getId() && !RelayFotaControl.this.isRightSide || requester == DeviceRole2.PARTNER.getId() && RelayFotaControl.this.isRightSide) {
                    leftInfo = fwVersion;
                } else {
                    rightInfo = fwVersion;
                }

                if (!isDualChip) {
                    synchronized (flowLock) {
                        fotaInfo = new FotaInfo(fwVersion, null);
                        logger.d(MODULE, "state = notify FlowLock");
                        flowLock.notify();
                    }
                } else {
                    if (leftInfo != null && rightInfo != null) {
                        synchronized (flowLock) {
                            if (isRightSide) {
                                fotaInfo = new FotaInfo(rightInfo, leftInfo);
                            } else {
                                fotaInfo = new FotaInfo(leftInfo, rightInfo);
                            }

                            logger.d(MODULE, "state = notify FlowLock");
                            flowLock.notify();
                        }
                    }
                }
            }

            @Override
            public final void onErrorMessage() {

            }

            @Override
            public final void onStateQueried() {

            }

            @Override
            public final void onStagesCompleted() {

            }

            @Override
            public final void onStatusChanged() {

            }

            @Override
            public final void onTransmitIntervalChanged() {

            }
        };

        this.state = state;
        this.config = config;
        // Must be set before startFota copies it into the manager.
        this.startMode = 2;
        this.initConnection();
        this.initFotaManager();
    }

    /**
     * BLE and LEA both map to a BleConnection that carries the related device MAC and a retry
     * count of 0; any other protocol falls back to SPP on the target address. It also creates a
     * new listeners queue, so calling it again drops earlier registrations.
     */
    public final void initConnection() {
        device = config.device;
        connectionConfig = config.linker;
        listeners = new ConcurrentLinkedQueue<>();
        if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE
                || device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            BleConnection bleConnection = new BleConnection(device.getTargetAddr());
            bleConnection.relatedDeviceMac = device.getRelatedDeviceMAC();
            bleConnection.retryCount = 0;
            connection = bleConnection;
        } else
            connection = new SppConnectionParams(device.getTargetAddr());
    }

    /**
     * The manager is pointed at the target address right away. The contains check keeps
     * managerListener from being registered twice in the manager's handler list.
     */
    public final void initFotaManager() {
        fotaMgr = new RelayFotaManager(connectionConfig, connection);
        fotaMgr.initTransport(device.getTargetAddr());
        List<FotaCallback> callbacks = fotaMgr.handlers;
        FotaCallback callback = this.managerListener;
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        fotaMgr.listeners.add(agentListener);
    }

    @Override
    public int getCurrentProgress() {
        return this.progress;
    }

    @Override
    public LorvevelDevice getDevice() {
        return device;
    }

    @Override
    public FotaStatus getOTAStatus() {
        return state.fotaStatus;
    }

    /**
     * Calls the direct listener first and then each queued listener in insertion order, all on the
     * calling thread. Holding the queue's monitor makes register and unregister wait until the
     * loop ends.
     */
    public static void notifyStatus(RelayFotaControl control, FotaStatus status) {
        if (control.statusListener != null) {
            control.statusListener.onFotaStatusChanged(status);
        }

        synchronized (control.listeners) {
            for (LorvevelFOTAStatusListener lis : control.listeners) {
                lis.onFotaStatusChanged(status);
            }
        }
    }

    /**
     * Same order and locking as notifyStatus. It runs on whatever thread the manager reports
     * progress from.
     */
    public final void notifyProgress(int prog) {
        if (statusListener != null) {
            statusListener.onFotaProgressChanged(prog);
        }

        synchronized (listeners) {
            for (LorvevelFOTAStatusListener lis : listeners) {
                lis.onFotaProgressChanged(prog);
            }
        }
    }

    @Override
    public RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum fotaTargetEnum) {
        return null;
    }

    /**
     * The contains check ignores duplicates, so one listener gets each event only once from the
     * queue. It can still get it twice if it was also passed to startDataTransfer.
     */
    @Override
    public void registerOTAStatusListener(LorvevelFOTAStatusListener statusListener) {
        logger.d(MODULE, "function = registerOTAStatusListener-begin");

        synchronized (listeners) {
            if (!listeners.contains(statusListener)) {
                listeners.add(statusListener);
            }
        }

        logger.d(MODULE, "function = registerOTAStatusListener-end");
    }

    @Override
    public void unregisterOTAStatusListener(LorvevelFOTAStatusListener statusListener) {
        logger.d(MODULE, "function = unregisterOTAStatusListener-begin");

        synchronized (listeners) {
            if (listeners.contains(statusListener)) {
                listeners.remove(statusListener);
            }
        }

        logger.d(MODULE, "function = unregisterOTAStatusListener-end");
    }

    /**
     * Can block for up to about 5 s waiting for the lock plus 5 s for the reply. Fields are
     * cleared and the query is queued while holding flowLock, so a callback on another thread
     * cannot set fotaInfo or notify before wait releases the monitor. If the lock is not obtained,
     * the previous fotaInfo is returned unchanged.
     */
    @Override
    public FotaInfo requestDFUInfo() {
        logger.d(MODULE, "function = requestDFUInfo-begin");

        try {
            if (lock.tryLock() || lock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                synchronized (flowLock) {
                    fotaInfo = null;
                    leftInfo = null;
                    rightInfo = null;
                    querySingleFwVersion();
                    logger.d(MODULE, "state = FlowLock with timeout 5s");
                    // The wait also ends early when stopDataTransfer notifies. fotaInfo is then
                    // still null unless a reply already arrived.
                    flowLock.wait(5000L);
                }
            }
        } catch (Exception e) {
            logger.e(e);
            // The status is set to EXCEPTION, but the method still returns whatever fotaInfo
            // holds.
            state.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }

        logger.d(MODULE, "function = requestDFUInfo-end");
        return fotaInfo;
    }

    @Override
    public FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum fotaTargetEnum) {
        // Clearing isDualChip first makes the first version report complete the query.
        isDualChip = false;
        return requestDFUInfo();
    }

    @Override
    public boolean startDataTransfer(FotaSettings fotaSettings, LorvevelFOTAStatusListener statusListener) {
        logger.d(MODULE, "function = startDataTransfer-begin");
        logger.d(MODULE, "variable = FotaMode: " + fotaSettings.getFotaMode());
        logger.d(MODULE, "variable = BatteryLevelThrd: " + fotaSettings.getBatteryLevelThrd());

        try {
            if (lock.tryLock() || lock.tryLock(10000L, TimeUnit.MILLISECONDS)) {
                this.statusListener = statusListener;
                boolean adaptiveMode = false;
                boolean allowAdaptiveBoolean = false;
                isDualChip = fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual;
                // Background selects the adaptive settings with background app mode. Adaptive also
                // allows the manager's adaptive mode. Any other mode uses the active settings with
                // no response timeout or retries.
                switch (fotaSettings.getFotaMode()) {
                    case Background:
                        adaptiveMode = true;
                        break;
                    case Adaptive:
                        adaptiveMode = true;
                        allowAdaptiveBoolean = true;
                        break;
                    default:
                        adaptiveMode = false;
                        allowAdaptiveBoolean = false;
                }

                // The bin files are checked before anything starts. On a mismatch the manager's
                // paths are cleared, startFota is never called, and the status becomes
                // FOTA_START_FAIL.
                boolean isSuccess = setFilePaths(fotaSettings);
                if (isSuccess) {
                    startFota(fotaSettings.getBatteryLevelThrd(), fotaSettings.getPartialReadFlashLengthKB(), adaptiveMode, allowAdaptiveBoolean);
                    state.isFotaRunning = true;
                    state.fotaStatus = FotaStatus.STATUS_STARTED;
                } else {
                    state.isFotaRunning = false;
                    state.fotaStatus = FotaStatus.FOTA_START_FAIL;
                }

                // The status is posted to the main looper and read when the runnable runs, not
                // now. A status written in between, such as a failure callback, is delivered
                // instead.
                new Handler(config.linker.context.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        notifyStatus(RelayFotaControl.this, state.fotaStatus);
                    }
                });
            }
        } catch (Exception e) {
            logger.e(e);
            state.fotaStatus = FotaStatus.EXCEPTION;
            state.isFotaRunning = false;
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }

        logger.d(MODULE, "function = startDataTransfer-end");
        // Returns the shared running flag. If the lock was not obtained, this still reflects an
        // earlier run.
        return state.isFotaRunning;
    }

    @Override
    public boolean stopDataTransfer() {
        logger.d(MODULE, "function = stopDataTransfer-begin");
        boolean isSuccess = false;

        // Notifying before taking the lock wakes a requestDFUInfo that is blocked in wait while
        // holding the lock. Otherwise stop would wait for that query's 5 s timeout.
        synchronized (flowLock) {
            logger.d(MODULE, "state = notify FlowLock");
            flowLock.notify();
        }

        try {
            if (lock.tryLock() || lock.tryLock(10000L, TimeUnit.MILLISECONDS)) {
                cancelTransfer();
                isSuccess = true;
            }
        } catch (Exception e) {
            logger.e(e);
            state.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }

        logger.d(MODULE, "function = stopDataTransfer-end");
        return isSuccess;
    }

    @Override
    public void preTransferInit() {

    }

    /**
     * The running flag is set before startCommit so that startCommit can clear it when the
     * manager's commit lock is busy. That flag is then the result.
     */
    @Override
    public boolean applyNewFirmware(int batteryThrd) {
        logger.d(MODULE, "function = applyNewFirmware-begin");
        boolean isSuccess = false;

        try {
            if (lock.tryLock() || lock.tryLock(10000L, TimeUnit.MILLISECONDS)) {
                state.isFotaRunning = true;
                startCommit(batteryThrd);
                isSuccess = state.isFotaRunning;
            }
        } catch (Exception e) {
            logger.e(e);
            state.fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }

        logger.d(MODULE, "function = applyNewFirmware-end");
        return isSuccess;
    }

    @Override
    public void postTransferCleanup() {

    }

    @Override
    public void destroy() {
        logger.d(MODULE, "function = destroy-begin");
        throw null;
    }

    // Returns 1 if the IC name in the bin header contains word, 0 if not, -1 if no IC name was read
    public final int findSettingInFile(String binPath, String word) {
        // -1 means no IC name entry was read: an unreadable file, an unknown tag reached first, or
        // an exception.
        int isFound = -1;
        FileInputStream fis = null;

        try {
            File file = new File(binPath);
            fis = new FileInputStream(file);
            // Only the first 4096 bytes are examined. If the file is shorter, the rest stays zero,
            // and a zero tag matches no known tag, so the scan ends there.
            byte[] byteImg = new byte[1024 * 4];
            fis.read(byteImg);
            int currentIndex = 256;

            // tag/length entries follow the first 256 bytes
            while (currentIndex < byteImg.length) {
                // Each entry has a 2-byte tag, of which only the first byte is compared, followed
                // by a 2-byte length.
                byte[] tagIndex = Arrays.copyOfRange(byteImg, currentIndex, currentIndex + 2);
                currentIndex += tagIndex.length;
                byte[] lengthIndex = Arrays.copyOfRange(byteImg, currentIndex, currentIndex + 2);
                currentIndex += lengthIndex.length;
                short length = ByteUtil.bytesToShort(lengthIndex[1], lengthIndex[0]);
                // Package and version entries are skipped by their stated length.
                if (BinHeaderTag.PackageInfo.getValue() == tagIndex[0] || BinHeaderTag.VersionInfo.getValue() == tagIndex[0]) {
                    currentIndex += length;
                }
                else if (BinHeaderTag.MoverInfo.getValue() == tagIndex[0]) {
                    // Mover info ignores the 2-byte length and reads a 4-byte count instead,
                    // skipping 12 bytes per item. For example, a count of 3 advances 4 + 36 bytes.
                    byte[] infoLengthIndex = Arrays.copyOfRange(byteImg, currentIndex, currentIndex + 4);
                    currentIndex += infoLengthIndex.length + ByteUtil.readUInt32(infoLengthIndex) * 12;
                } else if (BinHeaderTag.MoverSHA.getValue() == tagIndex[0]) {
                    byte[] shaLengthIndex = Arrays.copyOfRange(byteImg, currentIndex, currentIndex + 4);
                    // Mover SHA works the same way with 32 bytes per item. For example, a count of
                    // 2 advances 4 + 64 bytes.
                    currentIndex += shaLengthIndex.length + ByteUtil.readUInt32(shaLengthIndex) * 32;
                } else {
                    // Any tag that is not one of the two names stops the scan and leaves the
                    // result at -1.
                    if (BinHeaderTag.IC_name.getValue() != tagIndex[0] && BinHeaderTag.FW_name.getValue() != tagIndex[0]) {
                        break;
                    }
                    // For the IC name entry, bytes are read up to the first zero, bytes below 32
                    // are dropped, and the text is upper-cased. word itself is not upper-cased, so
                    // only an upper-case word can match. For example, bytes "xy12", then 0, become
                    // "XY12", which contains "12" and returns 1.
                    if (tagIndex[0] == 32) {
                        byte[] moverName = Arrays.copyOfRange(byteImg, currentIndex, length + currentIndex);
                        StringBuilder stringBuilder = new StringBuilder();

                        for (byte value : moverName) {
                            if (value == 0) {
                                break;
                            }

                            if (value >= 32) {
                                stringBuilder.append((char) value);
                            }
                        }

                        String str = stringBuilder.toString().toUpperCase();
                        // Reading the IC name ends the scan with 0 or 1.
                        isFound = 0;
                        if (str.contains(word)) {
                            isFound = 1;
                        }
                        break;
                    }
                    // FW_name: the index is moved past its value
                    currentIndex += length;
                }
            }

            fis.close();
        } catch (Exception e) {
            // Covers a missing file, a null path, and an offset that jumps past the buffer, which
            // makes copyOfRange throw. Each leaves the result at -1.
            logger.e(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
        }

        return isFound;
    }

    /**
     * A null settings object only clears the manager's paths and counts as success. Otherwise the
     * result tells whether the bin files passed the IC name checks.
     */
    public final boolean setFilePaths(FotaSettings fotaSettings) {
        boolean isSuccess = false;
        String leftBinPath;
        String leftExceptList = null;
        String rightBinPath;
        String rightExceptList = null;

        if (fotaSettings == null) {
            logger.d(MODULE, "state = doMgrSetFilePath: fotaSettings is null");
            fotaMgr.setFilePaths(null, null);
            isSuccess = true;
        } else {
            leftBinPath = fotaSettings.getLeftBinFilePath();
            rightBinPath = fotaSettings.getRightBinFilePath();
            String ic = state.chipName;
            ChipType chipType = state.chipType;
            // The chip type picks two marker words, one for the left file and one for the right. A
            // type not listed gets the last pair.
            if(chipType == ChipType.AB158x_DUAL) {
                leftExceptList = "DUAL_CHIP_BT";
                rightExceptList = "DUAL_CHIP_ULL";
            } else if(chipType == ChipType.AB157x_DUAL) {
                leftExceptList = "DUAL_CHIP_SLAVE";
                rightExceptList = "DUAL_CHIP_MASTER";
            } else {
                leftExceptList = "AB1565_DUAL_CHIP";
                rightExceptList = "AB1568_DUAL_CHIP";
            }

            fotaMgr.setFilePaths(leftBinPath, rightBinPath);

            // Rejects when the left IC name matches neither the chip name nor the left marker, or
            // when the right IC name lacks "DUAL_CHIP" and both markers. A result of -1 never
            // counts as a mismatch, so a file without an IC name passes. For example, left results
            // of 0 and 0 reject, while 0 and -1 pass.
            if (findSettingInFile(leftBinPath, ic) == 0 && findSettingInFile(leftBinPath, leftExceptList) == 0
                    || findSettingInFile(rightBinPath, "DUAL_CHIP") == 0 && findSettingInFile(rightBinPath, rightExceptList) == 0 && findSettingInFile(rightBinPath, leftExceptList) == 0) {
                isSuccess = false;
                fotaMgr.setFilePaths(null, null);
            } else {
                isSuccess = true;
                fotaMgr.setFilePaths(leftBinPath, rightBinPath);
            }
        }

        return isSuccess;
    }

    /**
     * Resets the manager's stage queue and queues a single version step for the agent role, then
     * starts polling. requestDFUInfo waits for the answer through agentListener.
     */
    public final void querySingleFwVersion() {
        fotaMgr.skipResponseFlag = false;
        fotaMgr.logger.d("AirohaFotaMgr1568Relay", "function = getSingleFwVersion()");
        fotaMgr.renewStageQueue();
        RelayFotaManager.checkRelayFlag = false;
        fotaMgr.stagesQueue.offer(new GetVersionStep(fotaMgr, DeviceRole2.AGENT.getId()));
        fotaMgr.startPollStageQueue();
    }

    /**
     * Resets the progress and the manager's per-run flags before choosing the mode. chunkSize is
     * static, so the value is shared by every manager; for example, 4 KB gives 4096.
     */
    public final void startFota(int batteryThrd, int partialReadFlashLength, boolean adaptiveMode, boolean allowAdaptive) {
        progress = 0;
        fotaMgr.initTransport(device.getTargetAddr());
        fotaMgr.startMode = startMode;
        fotaMgr.logger.d("AirohaFotaMgr1568Relay", "function = start()");
        fotaMgr.batteryThrd = batteryThrd;
        fotaMgr.retryCounter = 0;
        fotaMgr.dualAction = TwsStage.UNKNOWN;
        fotaMgr.fotaStage = FotaStage.UNKNOWN;
        RelayFotaManager.chunkSize = partialReadFlashLength * 1024;
        // isDualChip at start time decides later whether cancel resumes and which commit path
        // startCommit takes.
        fotaMgr.isCancelledWithResume = isDualChip;
        fotaMgr.isRelayRole = false;
        fotaMgr.isDoingCommit = false;
        fotaMgr.skipResponseFlag = false;
        fotaMgr.hasPendingCommit = false;
        RelayFotaManager.checkRelayFlag = false;
        fotaMgr.adaptiveMode = false;
        // Background and adaptive runs use a 200 response timeout, long packets and 3 retries, and
        // keep the constructor's startMode. FotaStep.defaultTimeout is static and applies to all
        // steps.
        if (adaptiveMode) {
            fotaMgr.fileInfo.startMode = fotaMgr.startMode;
            fotaMgr.config.startMode = fotaMgr.startMode;
            if (allowAdaptive) {
                fotaMgr.adaptiveMode = true;
                fotaMgr.fileInfo.appMode = AppMode.Adaptive;
                fotaMgr.config.appMode = AppMode.Adaptive;
            } else {
                fotaMgr.fileInfo.appMode = AppMode.Background;
                fotaMgr.config.appMode = AppMode.Background;
            }

            fotaMgr.fileInfo.respTimeout = 200;
            fotaMgr.config.respTimeout = 200;
            fotaMgr.longPacketMode = true;
            fotaMgr.maxRetries = 3;
            FotaStep.defaultTimeout = 200;
        } else {
            // Active runs force startMode 2 and turn off the timeout, the retries and long
            // packets.
            fotaMgr.fileInfo.startMode = 2;
            fotaMgr.config.startMode = 2;
            fotaMgr.fileInfo.appMode = AppMode.Active;
            fotaMgr.fileInfo.respTimeout = 0;
            fotaMgr.config.appMode = AppMode.Active;
            fotaMgr.config.respTimeout = 0;
            fotaMgr.longPacketMode = false;
            fotaMgr.maxRetries = 0;
            FotaStep.defaultTimeout = 0;
        }

        fotaMgr.renewStageQueue();
        fotaMgr.isBusy = true;
        // When already connected, the query starts at once. Otherwise the query is left to the
        // state listener registered with the connect call.
        if (fotaMgr.linker.isConnected(fotaMgr.hostName)) {
            fotaMgr.queryAfterConnected();
        } else {
            HashMap<String, HostStateListener> listeners = new HashMap<>();
            listeners.put("AirohaFotaMgr1568Relay", fotaMgr.stateListener);
            // hostName is set to the params' address before connecting, so the isConnected check
            // on the next start looks at that address.
            fotaMgr.hostName = fotaMgr.connectionParams.address;
            if (fotaMgr.connectionParams.connectionType == ConnectionType.GATT_LE) {
                // The cast relies on GATT_LE params being a BleConnection, and any other type
                // being SppConnectionParams.
                fotaMgr.transport = fotaMgr.linker.connect((BleConnection)fotaMgr.connectionParams, listeners);
            } else {
                fotaMgr.transport = fotaMgr.linker.connect((SppConnectionParams)fotaMgr.connectionParams, listeners);
            }

            // Data and state listeners are attached only when connect returned a transport. A null
            // transport leaves nothing running here.
            if (fotaMgr.transport != null) {
                fotaMgr.transport.addStateListener("AirohaFotaMgr1568Relay", fotaMgr.stateListener);
                fotaMgr.transport.addDataListener("AirohaFotaMgr1568Relay", fotaMgr.dataListener);
            }
        }
    }

    /**
     * Uses the manager's own lock, separate from this class's lock, which applyNewFirmware already
     * holds. Timers are stopped and queued stages are cleared so that no earlier stage runs
     * alongside the commit.
     */
    public final void startCommit(int batteryThrd) {
        ReentrantLock commitLock = fotaMgr.getLock();
        String message = "function = startCommitProcess: batteryThrd: " + batteryThrd;
        LorvevelLogger mgrLogger = fotaMgr.logger;
        mgrLogger.d("AirohaFotaMgr1568Relay", message);
        try {
            if (commitLock.tryLock() || commitLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                fotaMgr.stopRespTimers();
                fotaMgr.stopRespTimers();
                fotaMgr.stagesQueue.clear();
                fotaMgr.transport.setDeviceName("LorvevelFOTA");
                fotaMgr.retryCounter = 0;
                fotaMgr.hasPendingCommit = true;
                // The resume flag, copied from isDualChip at start, chooses the TWS commit over
                // the single commit. Only the single path sets the Commit stage here.
                if (fotaMgr.isCancelledWithResume) {
                    fotaMgr.startTwsCommit(batteryThrd);
                } else {
                    fotaMgr.fotaStage = FotaStage.Commit;
                    fotaMgr.startSingleCommit(batteryThrd);
                }
                // deviceRole is static, so every manager sees AGENT after a commit starts.
                RelayFotaManager.deviceRole = DeviceRole2.AGENT;
            } else {
                // If the commit lock is not obtained, the running flag is cleared, and
                // applyNewFirmware returns that as failure.
                state.isFotaRunning = false;
            }
        } catch (Exception e) {
            // An exception is only logged, so the running flag stays true.
            mgrLogger.e(e);
        } finally {
            if (commitLock.isHeldByCurrentThread()) {
                commitLock.unlock();
            }
        }
    }

    /**
     * Timers are stopped first, then the manager cancels, using the resume flag set at start.
     */
    public final void cancelTransfer() {
        fotaMgr.logger.d("AirohaFotaMgr1568Relay", "function = cancel()");
        fotaMgr.stopRespTimers();
        fotaMgr.cancelFota(fotaMgr.isCancelledWithResume);
    }

    /**
     * Built in the constructor and added to the manager's listener list in initFotaManager.
     */
    public final FotaAgentListener agentListener;

    /**
     * Tag bytes in the bin header. All values are at most 33, so they compare directly with a
     * signed byte read from the file.
     */
    public enum BinHeaderTag {
        PackageInfo(17),
        MoverInfo(18),
        VersionInfo(19),
        MoverSHA(20),
        IC_name(32),
        FW_name(33);

        private int mValue;

        BinHeaderTag(int mValue) {
            this.mValue = mValue;
        }

        public int getValue() {
            return mValue;
        }
    }
}
