package app.fota;

import android.os.Handler;

import java.util.Collection;
import java.util.HashMap;

import app.fota.flash.FlashWriteTask;
import app.fota.flash.ImageVerifyTask;
import app.fota.stage.BatteryQueryTask;
import app.fota.stage.CheckIntegrityStage;
import app.fota.stage.GetAgentClientVersionStage;
import app.fota.stage.GetModelNameStage;
import app.host.HostStateListener;
import command.base.BaseCommand;
import app.task.FotaTask;
import bytes.ByteUtil;
import command.FotaCommand;
import command.FotaRecoveryStep;
import command.FotaResult;
import command.FotaTaskState;
import connection.BleConnection;
import connection.ConnectionParams;
import connection.SppConnectionParams;
import device.DeviceRole2;
import device.command.CommitTask;
import device.command.ErasePartitionCommand;
import device.command.FotaCommandTask;
import device.command.FotaStepTask;
import lorvevel.linker.LorvevelLinker;
import lorvevel.listeners.ListenerManager;
import state.QueryState;

/**
 * Drives a firmware update for one device or a TWS pair: queues query and commit tasks, maps task
 * progress to one 0–100 figure, and handles cancel and dual actions.
 */
public final class FotaManagerEx
extends Device {
    public String filePath;
    public String binaryFile;
    public boolean agentRightSide = false;
    public FotaTaskState actingDualAction = FotaTaskState.UNKNOWN;
    public FotaRecoveryStep actingFotaStage = FotaRecoveryStep.UNKNOWN;
    public final ListenerManager listenerMgr = new ListenerManager(1);

    public FotaManagerEx(String addr, LorvevelLinker linker) {
        super(addr, linker);
        // Only some callbacks forward to listenerMgr; the empty ones are ignored on purpose.
        FotaListener fotaListener = new FotaListener(){

            @Override
            public void onStarted() {
            }

            @Override
            public void onFinished() {
                FotaManagerEx.this.listenerMgr.notifyError(FotaResult.INTERRUPTED);
            }

            @Override
            public void onPrepared() {
                FotaManagerEx.this.listenerMgr.notifyError(FotaResult.BATTERY_LOW);
            }

            @Override
            public void onAppError(int stageEnum, int errorEnum) {
                ListenerManager manager = FotaManagerEx.this.listenerMgr;
                String msg = "notifyError(), stageEnum= " + stageEnum + ", errorEnum= " + errorEnum;
                manager.logger.d("LorvevelFotaExListenerMgr", msg);
                // Null entries in the listener map are skipped rather than failing the loop.
                for (FotaExListener callback : (Collection<FotaExListener>) manager.listeners.values()) {
                    if (callback == null) continue;
                    callback.onProgress(stageEnum, errorEnum);
                }
            }

            @Override
            public void onRebooted() {
            }

            @Override
            public void onResumed() {
            }

            @Override
            public void onAborted() {
            }

            @Override
            public void onPaused() {
            }

            @Override
            public void onVerified() {
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onEnabledChanged(boolean isAgentRightSide) {
                // Stored before notifying, because a later StartFota reads this flag to choose the
                // image order.
                FotaManagerEx.this.agentRightSide = isAgentRightSide;
                FotaManagerEx.this.logger.d("LorvevelFotaMgrEx", "onAgentChannelReceived: mIsAgentRightSide = " + FotaManagerEx.this.agentRightSide);
                FotaManagerEx.this.listenerMgr.notifyEnabledChanged(FotaManagerEx.this.agentRightSide);
            }

            @Override
            public void onResponse(byte gage, String cmd) {
            }

            @Override
            public void onFailed() {
            }
        };
        this.addListener("LorvevelFotaMgrEx", fotaListener);
    }

    @Override
    public void onResponse(int id, int write, final byte[] data) {
        // role handover response
        if (id == 93 && write == 3287) {
            this.logger.d("LorvevelFotaMgrEx", "RHO resp: " + ByteUtil.toHexString("", data));
            byte status = data[6];
            // Every non-null listener is told onCancelled for a role handover response.
            for (FotaExListener callback : (Collection<FotaExListener>) this.listenerMgr.listeners.values()) {
                if (callback == null) continue;
                callback.onCancelled();
            }
        }
    }

    @Override
    public void reportProgress(DeviceRole2 role, FotaTask task, int index, int total) {
        // share of the overall progress taken by the partner's steps
        int partnerSteps = BaseCommand.partnerSteps;
        int fotaBase;
        if (partnerSteps > 1) {
            float partner = partnerSteps;
            fotaBase = (int) (partner / (BaseCommand.agentSteps + partner) * 100.0f);
        } else {
            fotaBase = 0;
        }
        boolean flashWrite = task instanceof FlashWriteTask;
        ProgressRange range;
        // Partner stages map to 0..fotaBase, agent stages to fotaBase..99, and the integrity check
        // fills 99..100. With 25: 0–25, 25–99 (span 74), 99–100.
        if (flashWrite && BaseCommand.partnerSteps > 1) {
            range = new ProgressRange(0, fotaBase);
        } else if (task instanceof ImageVerifyTask) {
            range = new ProgressRange(fotaBase, 99 - fotaBase);
        } else if (task instanceof CheckIntegrityStage) {
            range = new ProgressRange(99, 1);
        } else if (task instanceof ErasePartitionCommand && BaseCommand.partnerSteps > 1) {
            range = new ProgressRange(0, fotaBase);
        } else if (task instanceof CommitTask) {
            range = new ProgressRange(fotaBase, 99 - fotaBase);
        } else {
            // Base -1 marks a task that reports no progress. This includes flash write and erase
            // when partnerSteps is at most 1.
            range = new ProgressRange(-1, 0);
        }
        int base = range.base;
        if (base < 0) {
            return;
        }
        int stageSteps;
        float done;
        float steps;
        if (flashWrite) {
            stageSteps = BaseCommand.partnerSteps;
            // When total is below stageSteps, the difference counts as already done. E.g.
            // stageSteps 20, total 5, index 2 gives 17 of 20, so 17/20*25 = 21 after truncation.
            done = index + (stageSteps - total);
            steps = stageSteps;
        } else if (task instanceof ImageVerifyTask) {
            stageSteps = BaseCommand.agentSteps;
            // Agent stages span the rest. With agentSteps 60, index 30, total 60, fotaBase 25:
            // 30/60*74 + 25 = 62.
            done = index + (stageSteps - total);
            steps = stageSteps;
        } else if (task instanceof ErasePartitionCommand) {
            stageSteps = BaseCommand.partnerSteps;
            done = index + (stageSteps - total);
            steps = stageSteps;
        } else if (!(task instanceof CommitTask)) {
            done = index;
            steps = total;
        } else {
            stageSteps = BaseCommand.agentSteps;
            done = index + (stageSteps - total);
            steps = stageSteps;
        }
        int progress = (int) (done / steps * range.span + (float) base);
        this.logger.d("LorvevelFotaMgrEx", "over-all progress: " + progress + ", " + task.getClass().getSimpleName());
        // Progress reaches listeners only while a FOTA start or TWS commit is acting, or during a
        // StartFota recovery.
        if (this.actingDualAction == FotaTaskState.StartFota || this.actingDualAction == FotaTaskState.TwsCommit || this.actingFotaStage == FotaRecoveryStep.StartFota) {
            this.listenerMgr.notifyIndexChanged(progress, role);
        }
    }

    @Override
    public void queryAfterConnected2() {
        this.logger.d("LorvevelFotaMgrEx", "queryAfterConnected()");
        // Each branch clears state and gets a fresh queue before offering tasks, so leftovers from
        // an earlier run are not executed.
        if (this.twsMode) {
            this.completed = false;
            this.logger.d("LorvevelRaceFotaMgr", "queryDualFotaInfo");
            this.resetState();
            this.prepareQueue();
            QueryState.done = false;
            this.taskQueue.offer(new FotaCommandTask(this, 2));
            this.taskQueue.offer(new FotaStepTask(this, 2));
            this.taskQueue.offer(new GetAgentClientVersionStage(this, DeviceRole2.AGENT.getId()));
            this.taskQueue.offer(new GetAgentClientVersionStage(this, DeviceRole2.PARTNER.getId()));
            // Battery queries are left out when skipBattery is set, for example after a cancel
            // reconnect.
            if (!this.skipBattery) {
                this.taskQueue.offer(new BatteryQueryTask(this, DeviceRole2.AGENT.getId()));
                this.taskQueue.offer(new BatteryQueryTask(this, DeviceRole2.PARTNER.getId()));
            } else {
                this.logger.d("LorvevelRaceFotaMgr", "skip TwsGetBatery!");
            }
            this.taskQueue.offer(new GetModelNameStage(this));
            this.taskQueue.offer(new FotaCommandTask(this, 3));
            this.runQueue();
        } else {
            this.completed = false;
            this.logger.d("LorvevelRaceFotaMgr", "querySingleFotaInfo");
            this.resetState();
            this.prepareQueue();
            QueryState.done = false;
            this.taskQueue.offer(new FotaCommandTask(this, 0));
            this.taskQueue.offer(new BatteryQueryTask(this, DeviceRole2.AGENT.getId()));
            this.taskQueue.offer(new GetAgentClientVersionStage(this, DeviceRole2.AGENT.getId()));
            this.taskQueue.offer(new GetModelNameStage(this));
            this.taskQueue.offer(new FotaStepTask(this, 0));
            this.runQueue();
        }
    }

    public void cancel() {
        this.logger.d("LorvevelFotaMgrEx", "Cancel()");
        this.logger.d("LorvevelRaceFotaMgr", "Cancel()");
        boolean twsMode = this.twsMode;
        // A commit in progress cannot be cancelled; nothing is torn down.
        if (this.committing) {
            this.logger.d("LorvevelRaceFotaMgr", "cancelFota: mIsDoingCommit = " + this.committing);
        } else {
            // Marking cancelled during a role handover makes PostCancelTask skip its reconnect.
            if (this.rhoInProgress) {
                this.cancelled = true;
            }
            this.resetState();
            this.cancelPending();
            this.abortCommit();
            this.actingDualAction = FotaTaskState.UNKNOWN;
            if (this.currentTask != null) {
                this.logger.d("LorvevelRaceFotaMgr", "stopping: " + this.currentTask.getClass().getSimpleName());
                this.currentTask.stop();
            }
            if (this.taskQueue != null) {
                this.taskQueue.clear();
            }
            // twsMode is captured before the teardown and restored after it, so the mode in effect
            // survives the cancel.
            this.twsMode = twsMode;
            this.logger.d("LorvevelRaceFotaMgr", "SendCancelCmd");
            // The reconnect and finish run on the main looper, after this call returns.
            new Handler(this.context.getMainLooper()).post(new PostCancelTask(this));
        }
    }

    public void notifyDualAction(FotaTaskState actionEnum) {
        this.logger.d("LorvevelFotaMgrEx", "notifyDualAction");
        this.logger.d("LorvevelFotaMgrEx", "actionEnum= " + actionEnum);
        this.logger.d("LorvevelFotaMgrEx", "mActingDualAction= " + this.actingDualAction);
        this.logger.d("LorvevelFotaMgrEx", "mIsDoingCommit= " + this.committing);
        // A repeated StartFota while one is already acting is ignored.
        if (FotaTaskState.StartFota == this.actingDualAction && FotaTaskState.StartFota == actionEnum) {
            return;
        }
        // StartFota arriving during a commit ends the update. The file paths are cleared and
        // completion is reported without flashing.
        if (this.committing && FotaTaskState.StartFota == actionEnum) {
            this.active = false;
            this.committing = false;
            this.filePath = null;
            this.binaryFile = null;
            this.actingDualAction = FotaTaskState.UNKNOWN;
            this.listenerMgr.notifyFotaDone();
            this.logger.d("LorvevelFotaMgrEx", "mActingDualAction= " + this.actingDualAction);
            return;
        }
        // The action is recorded even when flashing is not allowed, so reportProgress still sees
        // it.
        this.actingDualAction = actionEnum;
        final FotaTaskState action = actionEnum;
        this.logger.d("LorvevelFotaMgrEx", "mIsFlashOperationAllowed= " + this.flashAllowed);
        if (!this.flashAllowed) {
            return;
        }
        // Runs on the main looper after a 1000 ms delay.
        new Handler(this.linker.context.getMainLooper()).postDelayed(new Runnable(){

            @Override
            public void run() {
                if (FotaTaskState.StartFota == action && action == FotaManagerEx.this.actingDualAction) {
                    FotaManagerEx.this.logger.d("LorvevelFotaMgrEx", "mIsAgentRightSide = " + FotaManagerEx.this.agentRightSide);
                    // If either file path is null, nothing is flashed and no listener is told.
                    if (FotaManagerEx.this.filePath == null || FotaManagerEx.this.binaryFile == null) {
                        FotaManagerEx.this.logger.d("LorvevelFotaMgrEx", "Error: both FilePath and BinayFile are null");
                        return;
                    }
                    // The argument order follows which side is agent: a right-side agent gets
                    // filePath first.
                    if (FotaManagerEx.this.agentRightSide) {
                        FotaManagerEx.this.flashImages(FotaManagerEx.this.filePath, FotaManagerEx.this.binaryFile, FotaManagerEx.this.config);
                    } else {
                        FotaManagerEx.this.flashImages(FotaManagerEx.this.binaryFile, FotaManagerEx.this.filePath, FotaManagerEx.this.config);
                    }
                } else if (FotaTaskState.TwsCommit == action) {
                    FotaManagerEx.this.listenerMgr.notifyIndexChanged(100, DeviceRole2.PARTNER);
                    FotaManagerEx.this.listenerMgr.notifyTransferCompleted();
                } else if (FotaTaskState.RoleSwitch == action) {
                    FotaManagerEx.this.completed = false;
                    FotaManagerEx.this.skipBattery = false;
                    FotaManagerEx.this.rhoInProgress = true;
                    FotaManagerEx.this.resetState();
                    FotaManagerEx.this.prepareQueue();
                    // The counter is raised before the check, so the fourth handover in one
                    // session fails with RHO_FAIL. start2 resets it.
                    if (++FotaManagerEx.this.rhoCount > 3) {
                        FotaManagerEx.this.logger.e("LorvevelRaceFotaMgr", "RHO more than 3 times");
                        FotaManagerEx.this.rhoInProgress = false;
                        FotaManagerEx.this.active = false;
                        FotaManagerEx.this.reporter.report(FotaCommand.None, FotaResult.RHO_FAIL);
                        return;
                    }
                    FotaManagerEx.this.taskQueue.offer(new FotaStepTask(FotaManagerEx.this, 4));
                    FotaManagerEx.this.runQueue();
                    // The acting role flips only after the handover queue has started.
                    if (FotaManagerEx.this.actingRole == DeviceRole2.AGENT) {
                        FotaManagerEx.this.actingRole = DeviceRole2.PARTNER;
                    } else {
                        FotaManagerEx.this.actingRole = DeviceRole2.AGENT;
                    }
                }
            }
        }, 1000L);
    }

    /**
     * Resets all per-session state before any task runs. threshold feeds both configs and the
     * battery check.
     */
    public void start2(ConnectionParams param, int threshold, boolean enablePartner, boolean twsMode) {
        this.logger.d("LorvevelFotaMgrEx", "start()");
        this.address = param.address;
        this.twsMode = twsMode;
        this.config.threshold = threshold;
        this.channelConfig.threshold = threshold;
        this.batteryThreshold = threshold;
        this.actingDualAction = FotaTaskState.UNKNOWN;
        this.actingFotaStage = FotaRecoveryStep.UNKNOWN;
        this.rhoCount = 0;
        this.rhoInProgress = false;
        this.skipBattery = false;
        this.committing = false;
        this.cancelled = false;
        // Delays are 200 ms with the partner enabled and 0 without. Retries stay at 3 either way.
        // retryDelay is static, so it is shared by every instance.
        if (enablePartner) {
            this.partner_enabled = true;
            this.maxRetries = 3;
            BaseCommand.retryDelay = 200;
            this.channelConfig.delayMs = 200;
            this.config.delayMs = 200;
        } else {
            this.partner_enabled = false;
            this.maxRetries = 3;
            BaseCommand.retryDelay = 0;
            this.channelConfig.delayMs = 0;
            this.config.delayMs = 0;
        }
        this.prepareQueue();
        this.active = true;
        // If already connected, the query starts at once. Otherwise a connection is opened with
        // hostListener registered. Unknown transports open nothing.
        if (this.linker.isConnected(this.address)) {
            this.queryAfterConnected2();
        } else {
            HashMap<String, HostStateListener> hosts = new HashMap<String, HostStateListener>();
            hosts.put("LorvevelFotaMgrEx", this.hostListener);
            switch (param.connectionType) {
                case GATT_LE: {
                    this.connection = this.linker.connect((BleConnection)param, hosts);
                    break;
                }
                case SPP: {
                    this.connection = this.linker.connect((SppConnectionParams)param, hosts);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public void startCommitProcess(int batteryThrd) {
        this.logger.d("LorvevelFotaMgrEx", "startCommitProcess: batteryThrd= " + batteryThrd);
        // TWS checks both batteries, then sends command 4. Single checks the agent battery, then
        // runs step 1.
        if (this.twsMode) {
            this.batteryThreshold = batteryThrd;
            this.completed = false;
            this.logger.d("LorvevelRaceFotaMgr", "startTwsCommit");
            this.resetState();
            this.committing = true;
            this.prepareQueue();
            this.taskQueue.offer(new BatteryQueryTask(this, DeviceRole2.AGENT.getId()));
            this.taskQueue.offer(new BatteryQueryTask(this, DeviceRole2.PARTNER.getId()));
            this.taskQueue.offer(new FotaCommandTask(this, 4));
            this.taskQueue.size();
            (this.currentTask = (FotaTask) this.taskQueue.poll()).start();
        } else {
            this.actingFotaStage = FotaRecoveryStep.Commit;
            this.batteryThreshold = batteryThrd;
            this.completed = false;
            this.logger.d("LorvevelRaceFotaMgr", "startSingleCommit");
            this.resetState();
            this.committing = true;
            this.prepareQueue();
            this.taskQueue.offer(new BatteryQueryTask(this, DeviceRole2.AGENT.getId()));
            this.taskQueue.offer(new FotaStepTask(this, 1));
            this.taskQueue.size();
            (this.currentTask = (FotaTask) this.taskQueue.poll()).start();
        }
        for (FotaExListener callback : (Collection<FotaExListener>) this.listenerMgr.listeners.values()) {
            if (callback == null) continue;
            callback.onFailed();
        }
        // A commit always starts from the agent role.
        this.actingRole = DeviceRole2.AGENT;
    }

    /**
     * A slice of the overall bar: base is the start percent, span its width. A negative base means
     * no report.
     */
    public final class ProgressRange {
        public final int base;
        public final int span;

        public ProgressRange(int base, int span) {
            this.base = base;
            this.span = span;
        }
    }

}
