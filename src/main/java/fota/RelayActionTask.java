/*
 * Runs one FOTA action against a RelayFotaManager, choosing a path by the action code. Code 0x211
 * ends the write phase. Any other code either closes a commit in progress or, when no commit is
 * running, moves the manager to StartFota and begins the erase-and-program transfer from the agent
 * file. The partition address, size and id from the file info, and the manager's chunk size, go
 * into static FotaStep fields before the file is opened.
 */
package fota;

import com.lorvevel.liblogger.LorvevelLogger;

import config.FotaFileInfo;
import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import mmi.flow.FotaStage;
import worker.FotaStep;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public final class RelayActionTask implements Runnable {

  public final int action;
  public final RelayFotaManager manager;

  public RelayActionTask(RelayFotaManager fotaManager, int action) {
    this.manager = fotaManager;
    this.action = action;
  }


  @Override
  public final void run() {
    FotaFileInfo fileInfo;
    // 0x211 means the image is written and waits for the commit: start the ping timer and notify
    // every non-null handler.
    if (action == 0x211) {
      manager.startPingTimerTask();
      for (FotaCallback callback : manager.handlers) {
        if (callback != null) {
          callback.onTransferCompleted();
        }
      }
    } else {
      LorvevelLogger logger = manager.logger;
      DeviceRole2 deviceRole = RelayFotaManager.deviceRole;
      logger.d("AirohaFotaMgr1568Relay", "state = mActingSingleAction: " + manager.fotaStage);
      AncLogHelper.logBoolean(new StringBuilder("state = mIsDoingCommit: "), manager.isDoingCommit, manager.logger, "AirohaFotaMgr1568Relay");
      FotaStage startFota = FotaStage.StartFota;
      FotaStage currentState = manager.fotaStage;
      // A repeated action during a running start is dropped here, before any flag is touched.
      if (startFota == currentState) {
        return;
      }
      // Commit branch: the busy and commit flags, the agent path and the stage are reset first, so
      // the manager is left idle whatever the outcome.
      if (manager.isDoingCommit) {
        manager.isBusy = false;
        manager.isDoingCommit = false;
        manager.agentFilePath = null;
        manager.fotaStage = FotaStage.UNKNOWN;
        manager.logger.d("AirohaFotaMgr1568Relay", "state = mActingSingleAction: " + manager.fotaStage);

        FotaResult commitFail = FotaResult.COMMIT_FAIL;
        // Only 0x101 is taken as commit success; all other codes report COMMIT_FAIL.
        if (action == 0x101) {
          for (FotaCallback callback : manager.handlers) {
            if (callback != null) {
              callback.onCompleted();
            }
          }
        } else {
          manager.notifyError(commitFail);
        }
      } else {
        // The stage becomes StartFota even when flash is not allowed or no path is set, which
        // makes later non-0x211 actions return early.
        manager.fotaStage = startFota;
        if (!manager.flashOperationAllowed) {
          AncLogHelper.logBoolean(new StringBuilder("state = mIsFlashOperationAllowed: "), manager.flashOperationAllowed, manager.logger, "AirohaFotaMgr1568Relay");
        } else {
          String filePath = manager.agentFilePath;
          if (filePath != null) {
            fileInfo = manager.fileInfo;
            int chunkSize = RelayFotaManager.chunkSize;
            // The response-skip flag is cleared for the new run.
            manager.skipResponseFlag = false;
            LorvevelLogger startLogger = manager.logger;
            startLogger.d("AirohaFotaMgr1568Relay", "state = startSingleFotaExt Ver: 5.3.0.3");
            manager.fileInfo = fileInfo;
            FotaStep.partitionAddress = fileInfo.partitionAddress;
            FotaStep.partitionSize = fileInfo.partitionSize;
            FotaStep.chunkSize = chunkSize;
            FotaStep.partitionId = fileInfo.partitionId;
            // The previous agent stream is closed before a new FileInputStream replaces it.
            RelayFotaManager.closeQuietly(manager.agentInputStream);

            try {
              manager.agentInputStream = new FileInputStream(new File(filePath));
            } catch (FileNotFoundException e) {
              startLogger.e(e);
              manager.setErrorMessage(e.getMessage());
              manager.reportStatus(FotaResult.EXCEPTION);
              return;
            }
            manager.startResumableEraseProgramFota();
          } else {
            manager.logger.d("AirohaFotaMgr1568Relay", "state = Both mFilePath and mBinayFile are null");
          }
        }
      }
    }
  }
}
