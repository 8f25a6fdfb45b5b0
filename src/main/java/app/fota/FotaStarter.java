/*
 * Launches one firmware update run, using the manager passed in as shared state for every step.
 * With a non-null file path it resets the manager, reapplies its channel configuration, sets the
 * global command timeout and retry count, and opens the image file into the manager's stream. It
 * then fills the manager's task queue in a fixed order, links some commands to queued ones as
 * sub-commands keyed by stage type, and hands control to runQueue.
 */
package app.fota;

import com.lorvevel.liblogger.LorvevelLogger;

import app.fota.stage.CheckIntegrityStage;
import app.fota.stage.StartStage;
import app.fota.stage.WriteStateStage;

import command.FotaCommand;
import command.FotaResult;

import config.ChannelConfig;

import device.command.CommitTask;
import device.command.CompareCommand;
import device.command.EraseCheckCommand;
import device.command.ErasePartitionCommand;
import device.command.FotaCommandTask;
import device.command.FotaStepTask;

import command.base.BaseCommand;
import app.task.FotaTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public final class FotaStarter implements Runnable {

    public final FotaManagerEx fotaMgr;

    public FotaStarter(FotaManagerEx manager) {
        this.fotaMgr = manager;
    }

    @Override
    public final void run() {
        // With a null path run returns at once: nothing is reset, logged or reported to listeners.
        String filePath = this.fotaMgr.filePath;
        if (filePath != null) {

            // Read before resetState and written back after it, so the configuration in force when
            // run starts survives whatever the reset does; a null config throws at the channel
            // read below.
            ChannelConfig config = this.fotaMgr.channelConfig
                    ;
            this.fotaMgr.isStopped = false;
            LorvevelLogger logger = this.fotaMgr.logger;
            logger.d("LorvevelRaceFotaMgr", "startSingleFota Ver:5.3.0.3");
            logger.d("LorvevelRaceFotaMgr", "filePath:".concat(filePath));
            this.fotaMgr.resetState();
            this.fotaMgr.isFinished = false;
            this.fotaMgr.channelConfig = config;
            this.fotaMgr.channel = config.channel;
            // These are static fields of BaseCommand, so the timeout and retry count apply to
            // every command from here on, not only to this run.
            BaseCommand.defaultTimeout = config.timeout;
            BaseCommand.retryCount = config.retryCount;

            try {
                // Opening the stream before any task is queued means a missing file ends the run
                // with no stage started.
                this.fotaMgr.binStream = new FileInputStream(new File(filePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // FotaCommand.None because no command has been sent yet when the file fails to
                // open.
                this.fotaMgr.listenerDispatcher.notifyListenerError(FotaCommand.None, FotaResult.FOTA_BIN_FILE_NOT_FOUND);
                return;
            }

            this.fotaMgr.isStopped = false;
            logger.d("LorvevelRaceFotaMgr", "startResumableEraseProgramFotaV2Storage Ver:5.3.0.3");
            this.fotaMgr.prepareQueue();
            this.fotaMgr.taskQueue.offer(new StartStage(this.fotaMgr, false));
            // The same step task instance is offered again as the last entry, so it runs at both
            // ends of the queue.
            FotaStepTask stepTask = new FotaStepTask(fotaMgr, 0);
            this.fotaMgr.taskQueue.offer(stepTask);
            this.fotaMgr.taskQueue.offer(new FotaCommandTask(this.fotaMgr, 1));
            BaseCommand compareCommand = new CompareCommand(this.fotaMgr);
            BaseCommand eraseCheckCommand = new EraseCheckCommand(this.fotaMgr);
            WriteStateStage writeState512 = new WriteStateStage(this.fotaMgr, 512);
            ErasePartitionCommand erasePartition = new ErasePartitionCommand(this.fotaMgr);
            WriteStateStage writeState513 = new WriteStateStage(this.fotaMgr, 513);
            WriteStateStage writeState528 = new WriteStateStage(this.fotaMgr, 528);
            CommitTask commitTask = new CommitTask(this.fotaMgr);
            CheckIntegrityStage checkIntegrity = new CheckIntegrityStage(this.fotaMgr);
            WriteStateStage writeState529 = new WriteStateStage(this.fotaMgr, 529);
            // Sub-command links reuse the very objects queued below, so a command and its queue
            // entry share state; checkIntegrity and writeState529 are queued but never linked.
            compareCommand.addSubCommand(FotaTask.StageType.Compare_stages, eraseCheckCommand);
            compareCommand.addSubCommand(FotaTask.StageType.CompareErase_stages, eraseCheckCommand);
            compareCommand.addSubCommand(FotaTask.StageType.CompareErase_stages, writeState512);
            compareCommand.addSubCommand(FotaTask.StageType.CompareErase_stages, erasePartition);
            eraseCheckCommand.addSubCommand(FotaTask.StageType.Erase_stages, writeState512);
            eraseCheckCommand.addSubCommand(FotaTask.StageType.Erase_stages, erasePartition);
            eraseCheckCommand.addSubCommand(FotaTask.StageType.All_stages, writeState512);
            eraseCheckCommand.addSubCommand(FotaTask.StageType.All_stages, erasePartition);
            eraseCheckCommand.addSubCommand(FotaTask.StageType.All_stages, writeState513);
            eraseCheckCommand.addSubCommand(FotaTask.StageType.All_stages, writeState528);
            eraseCheckCommand.addSubCommand(FotaTask.StageType.All_stages, commitTask);
            // Resulting queue order is start stage, step task, command task 1, compare, erase
            // check, state 512, partition erase, states 513 and 528, commit, integrity check,
            // state 529 and the step task again.
            this.fotaMgr.taskQueue.offer(compareCommand);
            this.fotaMgr.taskQueue.offer(eraseCheckCommand);
            this.fotaMgr.taskQueue.offer(writeState512);
            this.fotaMgr.taskQueue.offer(erasePartition);
            this.fotaMgr.taskQueue.offer(writeState513);
            this.fotaMgr.taskQueue.offer(writeState528);
            this.fotaMgr.taskQueue.offer(commitTask);
            this.fotaMgr.taskQueue.offer(checkIntegrity);
            this.fotaMgr.taskQueue.offer(writeState529);
            this.fotaMgr.taskQueue.offer(stepTask);
            this.fotaMgr.runQueue();
        }

    }
}
