/*
 * Adds to the base update manager a flow driven by two action fields, singleAction for one device
 * and dualAction for a pair of devices. start3 records the mode and timeouts, then queries a
 * device that is already connected, or connects over SPP or GATT and attaches the state and data
 * listeners. Queried states reach handleQueriedStates2, which calls notifySingleAction.
 * notifySingleAction and notifyDualAction store the action and, one second later on the main
 * looper, queue commands for the chosen image and start execution. An internal FotaActionListener
 * registered in the constructor turns completion, cancellation and errors into exListenerManager
 * notifications, and it clears the paths and actions when a run ends. reportProgress turns raw
 * chunk counts into a percentage for each role.
 */
package fota.manager;

import android.os.Handler;

import command.base.BaseCommand;
import app.task.FotaTask;

import app.device.command.BatteryCommand;
import app.device.command.CheckIntegrityCommand;
import app.device.command.ControlCommand;
import app.device.command.EraseFlashPartitionCommand;
import commands.FinalizeCommand;
import app.device.command.FotaCommand;
import app.device.command.GetRofsVersionCommand;
import app.device.command.ReclaimNvkeyCommand;
import app.device.command.ResumeDspCommand;
import app.device.command.StopCommand;
import app.device.command.SuspendDspCommand;
import commands.WriteFlashCommand;
import app.device.command.WriteNvCommand;
import app.device.command.WriteStateCommand;

import app.config.DeviceConfig;

import connection.BleConnection;
import connection.ConnectionParams;
import connection.SppConnectionParams;

import device.DeviceRole2;

import app.fota.ListenerDispatcher;

import firmware.FirmwareImage;
import firmware.FirmwarePart;

import app.host.HostStateListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import lorvevel.linker.LorvevelLinker;

import app.fota2.FotaAction;
import app.fota2.FotaFrame;
import app.fota2.FotaPacket;
import app.fota2.FotaResult;
import app.fota2.FotaStep;

import app.partition.ComparePartitionRelay;
import relay.PartitionFinalizeCommand;
import relay.PartitionPrepareCommand;
import relay.PartitionReadCommand;
import relay.PartitionWriteCommand;

/**
 * FOTA manager that drives single-partner and dual-partner update flows.
 */
public final class FotaManagerEx extends FotaManager {
    /**
     * Firmware image path, which is the right-side image in dual mode. It is cleared on
     * completion, on cancel and when a commit starts. When it is null and the action is
     * RestoreNewFileSystem, the file-system image is used instead.
     */
    public String binFilePath;
    /**
     * Left-side image for dual mode. setSingleFilePath and the file-system restore path set it to
     * null.
     */
    public String leftFilePath;
    /**
     * File-system image, used when binFilePath is null and the action is RestoreNewFileSystem.
     * reportProgress also checks it to decide whether to halve the progress.
     */
    public String fileSystemPath;
    /**
     * start3 resets it to UNKNOWN, and onComplete resets it when a completed or cancelled run is
     * closed. reportProgress reads it to decide whether to report at all.
     */
    public FotaStep dualAction = FotaStep.UNKNOWN; // FOTA actions for dual partners.
    /**
     * Reset the same way as dualAction. The delayed runnable in notifySingleAction reads it when
     * it runs, not when it is scheduled.
     */
    public FotaAction singleAction = FotaAction.UNKNOWN; // FOTA actions for a single partner.

    /**
     * Dispatcher for FotaExListener callbacks. The internal listener and the progress and query
     * paths use it.
     */
    public final ListenerDispatcher exListenerManager;

    /**
     * Sole constructor for FotaManagerEx.
     *
     * @param address target address.
     * @param linker  linker that holds the connection with the target device.
     */
    public FotaManagerEx(final String address, LorvevelLinker linker) {
        super(address, linker);

        // Turns base-manager events into FotaExListener notifications. The start, cancel, commit,
        // role-message and dual-action callbacks are left empty.
        FotaActionListener fotaActionExListener = new FotaActionListener() {
            @Override
            public void onCommitChanged(final boolean isCommit) {
            }

            @Override
            public void onStatusChanged(final FotaPacket fotaStatus) {
                // Opcode 2 in the status packet is passed to notifyEnabled as true, and any other
                // opcode as false.
                boolean isBusy = (fotaStatus.opcode == 2);
                exListenerManager.notifyEnabled(isBusy);
            }

            @Override
            public void onQueryResult(final FotaFrame fotaResult) {
                // Same rule as onStatusChanged, applied to the query frame's opcode.
                boolean isBusy = (fotaResult.opcode == 2);
                exListenerManager.notifyEnabled(isBusy);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onInterrupted() {
                // An interruption reaches the app as an error carrying FotaResult.INTERRUPTED.
                exListenerManager.notifyError(FotaResult.INTERRUPTED);
            }

            @Override
            public void onError(final int stageEnum, final int errorEnum) {
                // Logs the codes, then calls onError on each registered listener directly instead
                // of going through notifyError, so the stage and error codes reach the app
                // unchanged.
                ListenerDispatcher dispatcher = exListenerManager;
                String message = "notifyError(), stageEnum= " + stageEnum + ", errorEnum= " + errorEnum;
                dispatcher.lorvevelLogger.d("LorvevelFotaExListenerMgr", message);
                // The double cast through raw Collection views the dispatcher's map values as
                // FotaExListener. A value of any other type would throw ClassCastException inside
                // the loop.
                for (FotaExListener listener : (Collection<FotaExListener>) (Collection) dispatcher.listeners.values()) {
                    if (listener != null) {
                        listener.onError(stageEnum, errorEnum);
                    }
                }
            }

            @Override
            public void onComplete() {
                // dualAction is checked before singleAction, so a dual completion takes priority
                // if both fields are set. Any other combination of actions makes onComplete do
                // nothing.
                logger.d("AirohaFotaMgrEx1562", "mActingSingleAction= " + singleAction);
                logger.d("AirohaFotaMgrEx1562", "mActingDualAction= " + dualAction);
                // A finished dual run clears the running flag, all three paths, the commit flag
                // and dualAction, then reports a reboot.
                if (FotaStep.FotaComplete == dualAction) {
                    isFotaRunning = false;
                    binFilePath = null;
                    leftFilePath = null;
                    fileSystemPath = null;
                    BaseCommand.isCommitting = false;
                    dualAction = FotaStep.UNKNOWN;
                    exListenerManager.notifyAppListenerRebooted();
                    logger.d("AirohaFotaMgrEx1562", "mActingDualAction= " + dualAction);
                } else if (FotaAction.FotaComplete == singleAction) {
                    isFotaRunning = false;
                    binFilePath = null;
                    leftFilePath = null;
                    fileSystemPath = null;
                    BaseCommand.isCommitting = false;
                    singleAction = FotaAction.UNKNOWN;
                    exListenerManager.notifyAppListenerRebooted();
                    logger.d("AirohaFotaMgrEx1562", "mActingSingleAction= " + singleAction);
                } else if (FotaAction.Cancel == singleAction || FotaStep.Cancel == dualAction) {
                    isFotaRunning = false;
                    binFilePath = null;
                    leftFilePath = null;
                    fileSystemPath = null;
                    singleAction = FotaAction.UNKNOWN;
                    dualAction = FotaStep.UNKNOWN;
                    exListenerManager.notifyError(FotaResult.USER_CANCELLED);
                }
            }

            @Override
            public void onRoleMessage(final DeviceRole2 role, final String message) {
            }

            @Override
            public void onSingleAction(final FotaAction fotaAction) {
                // Actions reported by the base manager run the same delayed, queued flow as
                // queried states.
                notifySingleAction(fotaAction);
            }

            @Override
            public void onDualAction(final FotaStep fotaAction) {
            }
        };
        // Assigned before the internal listener is registered, so callbacks delivered through that
        // registration find the dispatcher set.
        exListenerManager = new ListenerDispatcher(1);
        addFotaListener("AirohaFotaMgrEx1562", fotaActionExListener);
    }

    /**
     * Cancel(abort) the update process.
     */
    public final void cancel() {
        logger.d("AirohaFotaMgrEx1562", "Cancel()");
        // Both branches set the action to Cancel first, so the onComplete that follows takes the
        // cancel branch. Each branch then drops queued commands, stops the running task, queues
        // stop commands with option 0xFF and restarts execution.
        if (dualMode) {
            dualAction = FotaStep.Cancel;
            logger.d("Airoha1562FotaMgr", "cancelDualFota(): stopReason0");
            clearQueue();
            if (currentTask != null)
                currentTask.stop();

            byte[] option = {(byte) 0xFF};
            // Dual mode queues a partition prepare before the stop. Outside TWS mode it also
            // resumes DSP for index 1 and then index 0.
            commandQueue.offer(new PartitionPrepareCommand(this, option, (byte) 0));
            commandQueue.offer(new StopCommand(this, option, (byte) 0));
            if (!twsMode) {
                commandQueue.offer(new ResumeDspCommand(this, 1));
                commandQueue.offer(new ResumeDspCommand(this, 0));
            }
            // The device name is set before execution restarts, so it is in place before the
            // queued commands run.
            host.setDeviceName("LorvevelFOTA");
            startExecution();
        } else {
            // Single mode queues only the stop command and, outside TWS mode, a DSP resume for
            // index 0.
            singleAction = FotaAction.Cancel;
            logger.d("Airoha1562FotaMgr", "cancelSingleFota(): stopReason0");
            clearQueue();
            if (currentTask != null)
                currentTask.stop();

            byte[] option = {(byte) 0xFF};
            commandQueue.offer(new StopCommand(this, option, (byte) 0));
            if (!twsMode) {
                commandQueue.offer(new ResumeDspCommand(this, 0));
            }
            host.setDeviceName("LorvevelFOTA");
            startExecution();
        }
    }

    /**
     * Stores a dual action and, for StartFota or RestoreNewFileSystem, schedules the dual update
     * one second later. FotaComplete is only stored, and onComplete acts on it. TwsCommit in TWS
     * mode returns without changing dualAction, which leaves the commit to startCommitProcess.
     */
    public final void notifyDualAction(final FotaStep actionEnum) {
        logger.d("AirohaFotaMgrEx1562", "notifyDualAction");
        logger.d("AirohaFotaMgrEx1562", "actionEnum= " + actionEnum);
        logger.d("AirohaFotaMgrEx1562", "mActingDualAction= " + dualAction);
        logger.d("AirohaFotaMgrEx1562", "gIsDoingCommit= " + BaseCommand.isCommitting);
        if (FotaStep.FotaComplete == actionEnum) {
            dualAction = actionEnum;
            logger.d("AirohaFotaMgrEx1562", "wait for reset FOTA state");
            return;
        }
        if (FotaStep.TwsCommit == actionEnum && twsMode) {
            logger.d("AirohaFotaMgrEx1562", "wait for user trigger commit");
            return;
        }
        dualAction = actionEnum;
        logger.d("AirohaFotaMgrEx1562", "mIsFlashOperationAllowed= " + flashAllowed);
        // When flash operations are not allowed, the action is still stored, but an INTERRUPTED
        // error is reported and nothing is scheduled.
        if (flashAllowed == false) {
            exListenerManager.notifyError(FotaResult.INTERRUPTED);
            return;
        }
        // The transport field mirrors dualAction, and it is updated again if the runnable rewrites
        // the action to StartFota.
        hostConfig.transport = dualAction;
        // The runnable reads dualAction when it runs, so another call within the second changes
        // what it does. Any action other than StartFota or RestoreNewFileSystem makes it do
        // nothing.
        Handler mainThreadHandler = new Handler(linker.context.getMainLooper());
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (FotaStep.StartFota == dualAction || FotaStep.RestoreNewFileSystem == dualAction) {
                    logger.d("AirohaFotaMgrEx1562", "mIsAgentRightSide = " + rightSide);
                    logger.d("AirohaFotaMgrEx1562", "mActingDualAction = " + dualAction);
                    String filePath_R, filePath_L;
                    // For example, with binFilePath null and RestoreNewFileSystem, both sides get
                    // fileSystemPath. With binFilePath set, even a restore request becomes
                    // StartFota with the right and left images.
                    if (null == binFilePath && FotaStep.RestoreNewFileSystem == dualAction) {
                        // Both sides take the file system image.
                        leftFilePath = null;
                        filePath_R = fileSystemPath;
                        filePath_L = filePath_R;
                    } else {
                        dualAction = FotaStep.StartFota;
                        hostConfig.transport = dualAction;
                        filePath_R = binFilePath;
                        filePath_L = leftFilePath;
                    }
                    logger.d("AirohaFotaMgrEx1562", "filePath_R = " + filePath_R);
                    logger.d("AirohaFotaMgrEx1562", "filePath_L = " + filePath_L);
                    // Either path being null aborts the run. Because the else branch above forces
                    // StartFota, the state reset and the reboot report happen only for a restore
                    // with no file-system image while a commit is in progress.
                    if (null == filePath_R || null == filePath_L) {
                        logger.d("AirohaFotaMgrEx1562", "Error: FilePath is null");
                        if (FotaStep.RestoreNewFileSystem == dualAction && BaseCommand.isCommitting) {
                            dualAction = FotaStep.UNKNOWN;
                            BaseCommand.isCommitting = false;
                            exListenerManager.notifyAppListenerRebooted();
                            logger.d("AirohaFotaMgrEx1562", "mActingDualAction= " + dualAction);
                        }
                    } else {
                        // The commit flag is cleared before the dual update starts.
                        BaseCommand.isCommitting = false;
                        // When rightSide is set, the right image is passed first. Otherwise the
                        // left image goes first and the right image second.
                        if (rightSide) {
                            startDualFota(filePath_R, filePath_L, hostConfig);
                        } else {
                            startDualFota(filePath_L, filePath_R, hostConfig);
                        }
                    }
                }
            }
        }, 1000L);
    }

    /**
     * Single-device counterpart of notifyDualAction, with the same rules for FotaComplete, Commit
     * in TWS mode and flash permission. Its delayed runnable also handles UpdateNvr.
     */
    public final void notifySingleAction(final FotaAction actionEnum) {
        final String msgString = "actionEnum= " + actionEnum;
        logger.d("AirohaFotaMgrEx1562", msgString);
        logger.d("AirohaFotaMgrEx1562", "mActingSingleAction= " + singleAction);
        if (FotaAction.FotaComplete == actionEnum) {
            singleAction = actionEnum;
            logger.d("AirohaFotaMgrEx1562", "wait for reset FOTA state");
            return;
        }
        if (FotaAction.Commit == actionEnum && twsMode) {
            logger.d("AirohaFotaMgrEx1562", "wait for user trigger commit");
            return;
        }
        singleAction = actionEnum;
        logger.d("AirohaFotaMgrEx1562", "mIsFlashOperationAllowed= " + flashAllowed);
        if (flashAllowed == false) {
            exListenerManager.notifyError(FotaResult.INTERRUPTED);
            return;
        }
        deviceConfig.transport = singleAction;
        // Runs one second later on the main looper and reads singleAction at that time, not the
        // value passed in.
        final Handler mainThreadHandler = new Handler(linker.context.getMainLooper());
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String filePath;
                DeviceConfig config = deviceConfig;
                // As in the dual flow, only the start, restore and NVR actions act here.
                if (FotaAction.StartFota != singleAction && FotaAction.RestoreNewFileSystem != singleAction
                        && FotaAction.UpdateNvr != singleAction) {
                    return;
                }
                // As in the dual flow, the file-system image is used only when no firmware path is
                // set. Otherwise a firmware action becomes StartFota.
                if (null == binFilePath && FotaAction.RestoreNewFileSystem == singleAction) {
                    leftFilePath = null;
                    filePath = fileSystemPath;
                } else {
                    // UpdateNvr keeps its action and uses binFilePath as the NVR image. Any other
                    // firmware action becomes StartFota.
                    if (FotaAction.UpdateNvr != singleAction) singleAction = FotaAction.StartFota;
                    config.transport = singleAction;
                    filePath = binFilePath;
                }
                // A missing path only logs and returns, and no listener is told.
                if (null == filePath) {
                    logger.d("AirohaFotaMgrEx1562", "FOTA file path is null!");
                    return;
                }

                byte myRole = DeviceRole2.AGENT.getId();

                logger.d("Airoha1562FotaMgr", "startSingleFota()");
                // Copies the device limits into static BaseCommand settings that every command
                // shares. It also leaves dual mode, drops restartPending and restarts the step
                // count.
                BaseCommand.maxLength = config.maxLength;
                BaseCommand.retryCount = config.retryCount;
                BaseCommand.skipVerify = false;
                hostConfig.timeoutMs = config.timeoutMs;
                dualMode = false;
                restartPending = false;
                BaseCommand.stepIndex = 0;
                if (config.transport == FotaAction.StartFota) {
                    logger.d("Airoha1562FotaMgr", "startUpdateSingleFotaPartition()");
                    // A failed firmware preparation returns without queuing or notifying.
                    if (!prepareFirmware(filePath, myRole)) {
                        return;
                    }
                    resetState();
                    if (myRole == DeviceRole2.AGENT.getId()) {
                        currentRole = DeviceRole2.AGENT;
                        setupAgent();
                        setCommitFlag(false);
                        byte[] option = {(byte) 0xFF};
                        // After agent setup the commit flag is cleared and one FotaCommand of type
                        // 2 with option 0xFF is queued.
                        commandQueue.offer(new FotaCommand(2, FotaManagerEx.this, option));
                    }
                    if (myRole == DeviceRole2.PARTNER.getId()) {
                        currentRole = DeviceRole2.PARTNER;
                        setupPartner();
                        setupPartnerFlash();
                        byte[] option = {(byte) 0xFF};
                        commandQueue.offer(new FotaCommand(6, FotaManagerEx.this, option));
                    }
                    startExecution();
                } else if (config.transport == FotaAction.RestoreNewFileSystem) {
                    logger.d("Airoha1562FotaMgr", "startUpdateSingleFileSystemPartition()");
                    // The file-system image is prepared with the fixed argument 2 instead of
                    // myRole. A state write of 546 is then queued ahead of the FotaCommand.
                    if (!prepareFirmware(filePath, 2)) {
                        return;
                    }
                    resetState();
                    if (myRole == DeviceRole2.AGENT.getId()) {
                        currentRole = DeviceRole2.AGENT;
                        setupAgent();
                        setupAgentFileSystem();
                        commandQueue.offer(new WriteStateCommand(FotaManagerEx.this, 546, 1));
                        byte[] option = {(byte) 0xFF};
                        commandQueue.offer(new FotaCommand(2, FotaManagerEx.this, option));
                    }
                    if (myRole == DeviceRole2.PARTNER.getId()) {
                        currentRole = DeviceRole2.PARTNER;
                        setupPartner();
                        setupPartnerFileSystem();
                        commandQueue.offer(new WriteStateCommand(FotaManagerEx.this, 546, 3));
                        byte[] option = {(byte) 0xFF};
                        commandQueue.offer(new FotaCommand(6, FotaManagerEx.this, option));
                    }
                    startExecution();
                } else if (config.transport == FotaAction.UpdateNvr) {
                    logger.d("Airoha1562FotaMgr", "startUpdateSingleNvr");
                    // NVR writes override the settings above with maxLength 0, one retry and a
                    // timeout of 20.
                    BaseCommand.maxLength = 0;
                    BaseCommand.retryCount = 1;
                    BaseCommand.stepIndex = 0;
                    BaseCommand.skipVerify = false;
                    hostConfig.timeoutMs = 20;
                    dualMode = false;
                    // An empty path logs an error and queues nothing.
                    if (filePath.isEmpty()) {
                        logger.e("Airoha1562FotaMgr", "nvrBinFilePath is invalid");
                    } else {
                        resetState();
                        FirmwareImage image = new FirmwareImage(filePath);
                        image.parse();
                        ArrayList<FirmwarePart> parts = image.parts;
                        // If parse leaves parts null, nothing is queued, but startExecution below
                        // still runs.
                        if (parts != null) {
                            if (!twsMode) {
                                commandQueue.offer(new SuspendDspCommand(FotaManagerEx.this, 0));
                            }
                            for (FirmwarePart part : parts) {
                                if (myRole == DeviceRole2.AGENT.getId()) {
                                    // Each part gets a reclaim sized to its payload and then a
                                    // write of its opcode and payload. The length is cast to
                                    // short, so 40000 bytes becomes -25536.
                                    commandQueue.offer(new ReclaimNvkeyCommand(FotaManagerEx.this, (short) part.payload().length, 0));
                                    commandQueue.offer(new WriteNvCommand(FotaManagerEx.this, part.opcode(),
                                            part.payload(), 0));
                                }
                                if (myRole == DeviceRole2.PARTNER.getId()) {
                                    commandQueue.offer(new ReclaimNvkeyCommand(FotaManagerEx.this, (short) part.payload().length, 1));
                                    commandQueue.offer(new WriteNvCommand(FotaManagerEx.this, part.opcode(),
                                            part.payload(), 1));
                                }
                            }
                            // One control command of type 2 follows all the NV writes.
                            commandQueue.offer(new ControlCommand(FotaManagerEx.this, 2));
                        }
                        startExecution();
                    }
                }
            }
        }, 1000L);
    }

    /**
     * Setup single-partner's FOTA images using a given file path.
     *
     * @param binFilePath    A file which contains FOTA binary.
     * @param fileSystemPath A file which contains the file system image.
     */
    public final void setSingleFilePath(String binFilePath, String fileSystemPath) {
        logger.d("AirohaFotaMgrEx1562", "setFilePath");
        logger.d("AirohaFotaMgrEx1562", "binFilePath = " + binFilePath);
        logger.d("AirohaFotaMgrEx1562", "fileSystemPath = " + fileSystemPath);
        // Clearing leftFilePath keeps a path left over from an earlier dual setup out of a
        // single-device run.
        this.binFilePath = binFilePath;
        this.leftFilePath = null;
        this.fileSystemPath = fileSystemPath;
    }

    /**
     * Setup dual-partners FOTA images using given file paths.
     *
     * @param rightFilePath  A right device fota binary file path.
     * @param leftFilePath   A left device fota binary file path.
     * @param fileSystemPath A file system image file path.
     */
    public final void setDualFilePath(String rightFilePath, String leftFilePath, String fileSystemPath) {
        logger.d("AirohaFotaMgrEx1562", "setFilePath");
        logger.d("AirohaFotaMgrEx1562", "rightFilePath = " + rightFilePath);
        logger.d("AirohaFotaMgrEx1562", "leftFilePath = " + leftFilePath);
        logger.d("AirohaFotaMgrEx1562", "fileSystemPath = " + fileSystemPath);
        // The right image is stored in binFilePath, the same field the single flow uses.
        this.binFilePath = rightFilePath;
        this.leftFilePath = leftFilePath;
        this.fileSystemPath = fileSystemPath;
    }

    /**
     * Start the FOTA process.
     *
     * @param connectionParams Info for Host connect with target.
     * @param timeoutMS        A timeout limit(ms).
     * @param isTWS            true if TWS, otherwise false for simple flow.
     * @param enableDualPics   true if dual partners, otherwise false for single-partner.
     */
    public final void start3(ConnectionParams connectionParams,
                             final int timeoutMS,
                             final boolean isTWS,
                             final boolean enableDualPics) {
        // Stores the address, modes and timeouts, clears both actions and marks a run as active.
        // restartPending makes the first queried state of 546 or 529 start the matching flow
        // instead of reporting the end of a transfer.
        logger.d("AirohaFotaMgrEx1562", "start()");
        this.address = connectionParams.address;
        this.dualMode = enableDualPics;
        this.twsMode = isTWS;
        hostConfig.timeoutMs = timeoutMS;
        deviceConfig.timeoutMs = timeoutMS;
        dualAction = FotaStep.UNKNOWN;
        singleAction = FotaAction.UNKNOWN;
        resetState();
        restartPending = true;
        isFotaRunning = true;
        String address = this.address;
        LorvevelLinker linker = this.linker;
        // An already connected device is queried at once, choosing the dual or single query by
        // mode.
        if (linker.isConnected(address)) {
            logger.d("Airoha1562FotaMgr", "queryAfterConnected()");
            if (this.dualMode)
                queryDual();
            else
                querySingle();
        } else {
            final String CLS_NAME = "AirohaFotaMgrEx1562";
            HashMap<String, HostStateListener> keyValueList = new HashMap<>();
            // The state listener is handed to connect under the class tag, so it is in place
            // before the connection is set up.
            keyValueList.put(CLS_NAME, stateListener);
            switch (connectionParams.connectionType) {
                case SPP:
                    host = linker.connect((SppConnectionParams) connectionParams, keyValueList);
                    break;
                case GATT_LE:
                    host = linker.connect((BleConnection) connectionParams, keyValueList);
                    break;
                // Other connection types leave host unchanged. The listeners below are attached
                // only when host is not null.
                default:
                    break;
            }
            if (host != null) {
                host.addStateListener(CLS_NAME, stateListener);
                host.addDataListener(CLS_NAME, dataCallback);
            }
        }
    }

    /**
     * Reads the file-system version of the agent, or of both sides (BOTH); each version reaches
     * the listeners through notifyStringEvent.
     */
    public final void requestFileSystemVersion(DeviceRole2 role) {
        logger.d("AirohaFotaMgrEx1562", "requestFileSystemVersion: " + role);
        // Index 0 is always queried. Index 1 is added only for BOTH, so any role other than BOTH
        // reads a single version.
        prepareQueue();
        commandQueue.offer(new GetRofsVersionCommand(this, 0));
        if (role == DeviceRole2.BOTH) {
            commandQueue.offer(new GetRofsVersionCommand(this, 1));
        }
        startExecution();
    }

    /**
     * Start the commit process, or the reset process when the device is not ready to commit.
     */
    public final void startCommitProcess(final int batteryThrd) {
        // batteryThrd is only logged. The choice between commit and reset depends only on
        // agentFotaState: 785 in dual mode and 529 in single mode.
        logger.d("AirohaFotaMgrEx1562", "startCommitProcess: batteryThrd= " + batteryThrd);
        logger.d("AirohaFotaMgrEx1562", "mAgentFotaState: " + agentFotaState);
        if (dualMode) {
            if (785 == agentFotaState) {
                // With the image paths cleared, a later RestoreNewFileSystem action takes the
                // file-system image.
                binFilePath = null;
                leftFilePath = null;
                dualAction = FotaStep.TwsCommit;
                logger.d("Airoha1562FotaMgr", "startTwsCommit");
                resetState();
                BaseCommand.stepIndex = 0;
                // Commit order: battery checks for 2 and 0, partition finalize, integrity check,
                // then state writes for 2 and 0.
                commandQueue.offer(new BatteryCommand(this, 2));
                commandQueue.offer(new BatteryCommand(this, 0));
                commandQueue.offer(new PartitionFinalizeCommand(this));
                commandQueue.offer(new CheckIntegrityCommand(this));
                commandQueue.offer(new WriteStateCommand(this, 2));
                commandQueue.offer(new WriteStateCommand(this, 0));
                startExecution();
            } else {
                // Any other state runs the reset sequence: battery checks, then control commands
                // 4, 1, 5 and 2.
                dualAction = FotaStep.Reset;
                logger.d("Airoha1562FotaMgr", "startTwsReset");
                resetState();
                BaseCommand.stepIndex = 0;
                commandQueue.offer(new BatteryCommand(this, 2));
                commandQueue.offer(new BatteryCommand(this, 0));
                commandQueue.offer(new ControlCommand(this, 4));
                commandQueue.offer(new ControlCommand(this, 1));
                commandQueue.offer(new ControlCommand(this, 5));
                commandQueue.offer(new ControlCommand(this, 2));
                startExecution();
            }
        } else {
            if (529 == agentFotaState) {
                binFilePath = null;
                leftFilePath = null;
                singleAction = FotaAction.Commit;
                logger.d("Airoha1562FotaMgr", "startSingleCommit");
                resetState();
                BaseCommand.stepIndex = 0;
                // In single mode the commands depend on currentRole. PARTNER gets the index-2 set,
                // and every other role gets the index-0 set.
                if (currentRole == DeviceRole2.PARTNER) {
                    commandQueue.offer(new BatteryCommand(this, 2));
                    commandQueue.offer(new PartitionFinalizeCommand(this));
                    commandQueue.offer(new WriteStateCommand(this, 2));
                } else {
                    commandQueue.offer(new BatteryCommand(this, 0));
                    commandQueue.offer(new CheckIntegrityCommand(this));
                    commandQueue.offer(new WriteStateCommand(this, 0));
                }
                commandQueue.size();
                // The first queued command is polled and started directly rather than through
                // startExecution.
                currentTask = (FotaTask) commandQueue.poll();
                currentTask.start();
            } else {
                singleAction = FotaAction.Reset;
                logger.d("Airoha1562FotaMgr", "startSingleReset");
                resetState();
                BaseCommand.stepIndex = 0;
                if (currentRole == DeviceRole2.PARTNER) {
                    commandQueue.offer(new BatteryCommand(this, 2));
                    commandQueue.offer(new ControlCommand(this, 4));
                    commandQueue.offer(new ControlCommand(this, 5));
                } else {
                    commandQueue.offer(new BatteryCommand(this, 0));
                    commandQueue.offer(new ControlCommand(this, 1));
                    commandQueue.offer(new ControlCommand(this, 2));
                }
                commandQueue.size();
                currentTask = (FotaTask) commandQueue.poll();
                currentTask.start();
            }
        }
        // Every path leaves lastRole set to AGENT.
        lastRole = DeviceRole2.AGENT;
    }

    /**
     * Handle the queried states.
     *
     * @param state state.
     */
    @Override
    public final void handleQueriedStates2(int state) {
        logger.d("AirohaFotaMgrEx1562", "handleQueriedStates()");
        logger.d("AirohaFotaMgrEx1562", "queryState= " + state);
        // In dual mode queried states are ignored here.
        if (dualMode) {
            return;
        }

        switch (state) {
            // With no file-system flow, a pending reset queues control command 1 and marks the run
            // complete, and otherwise an update starts. In the file-system flow, both the base
            // listeners and the local flow get RestoreNewFileSystem.
            case 257:
                if (!fileSystemFlow) {
                    if (pendingReset) {
                        commandQueue.offer(new ControlCommand(this, 1));
                        notifySingleAction(FotaAction.FotaComplete);
                    } else {
                        notifySingleAction(FotaAction.StartFota);
                    }
                } else {
                    listenerManager.notifySingleAction(FotaAction.RestoreNewFileSystem);
                    notifySingleAction(FotaAction.RestoreNewFileSystem);
                }
                break;
            // Ignored when no run is active and no action is set. Otherwise a Reset in progress
            // completes, and any other action starts an update.
            case 65535:
                if (!isFotaRunning && FotaAction.UNKNOWN == singleAction)
                    break;

                if (FotaAction.Reset == singleAction)
                    notifySingleAction(FotaAction.FotaComplete);
                else
                    notifySingleAction(FotaAction.StartFota);
                break;
            // The first 546 after start3 uses up restartPending and starts a restore. Later ones
            // report Reset and the end of the transfer.
            case 546:
                if (restartPending) {
                    restartPending = false;
                    notifySingleAction(FotaAction.RestoreNewFileSystem);
                } else {
                    listenerManager.notifySingleAction(FotaAction.Reset);
                    exListenerManager.notifyTransferCompleted();
                }
                break;
            // Same pattern as 546, with StartFota on the first report and Commit afterwards.
            case 529:
                if (restartPending) {
                    restartPending = false;
                    notifySingleAction(FotaAction.StartFota);
                } else {
                    listenerManager.notifySingleAction(FotaAction.Commit);
                    exListenerManager.notifyTransferCompleted();
                }
                break;
            // Reported to the app as DEVICE_CANCELLED_FOTA_FAIL.
            case 258:
                exListenerManager.notifyError(FotaResult.DEVICE_CANCELLED_FOTA_FAIL);
                break;
            // Any other state starts a firmware update.
            default:
                notifySingleAction(FotaAction.StartFota);
                break;
        }
    }

    /**
     * Calculate converted-progress.
     *
     * @param role       device role.
     * @param task       task.
     * @param progress   progress.
     * @param chunksLeft chunk count the progress is measured against.
     */
    @Override
    public final void reportProgress(final DeviceRole2 role,
                                     final FotaTask task,
                                     final int progress,
                                     final int chunksLeft) {
        ProgressRange progressRange;
        int convertedProgress = 0;
        float interval = 0;
        byte roleId = role.getId();
        int totalChunkCount = BaseCommand.partCounts[roleId];
        // interval is the share of chunks in chunks plus size, as a percentage. For example, 4
        // chunks and size 96 give 4 / 100 * 100 = 4.
        if (totalChunkCount > 1) {
            interval = ((float) totalChunkCount / (float) (BaseCommand.partSizes[roleId] + totalChunkCount) * 100);
        }
        // With interval 4, erase and read map to the range from 0 over 4, and write maps to the
        // range from 4 over 95. With one chunk or none, interval stays 0, so erase and read fall
        // through to no report and write spans 0 to 99.
        if (task instanceof EraseFlashPartitionCommand && totalChunkCount > 1) {
            progressRange = new ProgressRange(0, (int) interval);
        } else if (task instanceof WriteFlashCommand) {
            progressRange = new ProgressRange((int) interval, 99 - ((int) interval));
        } else if (task instanceof PartitionReadCommand && totalChunkCount > 1) {
            progressRange = new ProgressRange(0, (int) interval);
        } else if (task instanceof PartitionWriteCommand) {
            progressRange = new ProgressRange((int) interval, 99 - ((int) interval));
        } else if (task instanceof CheckIntegrityCommand) {
            progressRange = new ProgressRange(99, 1);
        } else if (task instanceof PartitionFinalizeCommand) {
            progressRange = new ProgressRange(99, 1);
        } else if (task instanceof FinalizeCommand) {
            progressRange = new ProgressRange(99, 1);
        } else if (task instanceof ComparePartitionRelay) {
            progressRange = new ProgressRange(99, 1);
        } else {
            // A start of -1 marks a task that does not report progress.
            progressRange = new ProgressRange(-1, 0);
        }
        if (progressRange.start < 0) {
            return;
        }
        if ((task instanceof EraseFlashPartitionCommand)
                || (task instanceof PartitionReadCommand)) {
            // For example, 4 chunks with 2 left and progress 0 give 0 + (0 + 4 - 2) / 4 * 4 = 2.
            convertedProgress = (int) (progressRange.start
                    + (((float) progress + totalChunkCount - (float) chunksLeft) / (float) totalChunkCount) * progressRange.span);
        } else if ((task instanceof WriteFlashCommand)
                || (task instanceof PartitionWriteCommand)) {
            int size = BaseCommand.partSizes[roleId];
            // For example, size 96 with 48 left and progress 0 give 4 + 0.5 * 95 = 51.5, truncated
            // to 51.
            convertedProgress = (int) (progressRange.start + ((float) (progress + size - (float) chunksLeft) / (float) size) * progressRange.span);
        } else {
            // Final-stage tasks use progress over chunksLeft. For example, 1 of 1 gives 99 + 1 * 1
            // = 100.
            convertedProgress = (int) (progressRange.start + ((float) progress / (float) chunksLeft) * progressRange.span);
        }

        // Progress is reported only while a start or restore action is set in either mode, and
        // otherwise the method returns silently.
        if (dualAction == FotaStep.StartFota || dualAction == FotaStep.RestoreNewFileSystem
                || singleAction == FotaAction.StartFota || singleAction == FotaAction.RestoreNewFileSystem) {
            // A file-system flow that has a file-system image, or runs in TWS mode, is halved. The
            // file-system-only pass is then shifted up: 60 becomes 30, or 80 when binFilePath is
            // null and fileSystemPath is set.
            if (fileSystemFlow && (fileSystemPath != null || twsMode)) {
                convertedProgress /= 2;
                if (binFilePath == null && fileSystemPath != null) {
                    convertedProgress += 50;
                }
            }
        } else {
            return; // Do nothing if not in FOTA process.
        }
        logger.d("AirohaFotaMgrEx1562", "role:" + role + ", convertedProgress: " + convertedProgress);
        exListenerManager.notifyDeviceState(convertedProgress, role);
    }

    /**
     * A percentage window with its start and width. A negative start means nothing is reported.
     */
    public final class ProgressRange {
        public final int start;
        public final int span;

        public ProgressRange(final int start, final int span) {
            this.start = start;
            this.span = span;
        }
    }
}
