/*
 * Runs one FOTA action against a shared FotaManager, choosing a path by the action code. Code
 * 0x211 ends the write phase. Any other code either closes a commit in progress or, when no commit
 * is running, moves the manager to StartFota and begins the erase-and-program transfer from the
 * agent file. Before the transfer starts, the partition address, size and id plus the chunk size
 * are copied into static FotaStep fields that the steps read.
 */
package fota;

import com.lorvevel.liblogger.LorvevelLogger;

import config.FotaFileInfo;
import lorvevel.listeners.AncLogHelper;
import mmi.flow.FotaStage;
import worker.FotaStep;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public final class FotaActionTask implements Runnable {

  public final int action;

  public final FotaManager manager;

  public FotaActionTask(FotaManager fotaManager, int action) {
    this.manager = fotaManager;
    this.action = action;
  }


  @Override
  public final void run() {
    String agentFilePath;
    FotaManager fotaManager = this.manager;
    // 0x211 means the image is written and waits for the commit: start the ping timer and notify
    // every non-null listener.
    if (action == 0x211) {
      fotaManager.startPingTimerTask();
      for (FotaCallback fotaCallback : manager.listeners) {
        if (fotaCallback != null) {
          fotaCallback.onTransferCompleted();
        }
      }
    } else {
      fotaManager.logger.d("AirohaFotaMgr1568", "state = mActingSingleAction: " + fotaManager.mFotaStage);
      AncLogHelper.logBoolean(new StringBuilder("state = mIsDoingCommit: "), fotaManager.mIsDoingCommit, fotaManager.logger, "AirohaFotaMgr1568");
      FotaStage startFota = FotaStage.StartFota;
      fotaManager = this.manager;
      // An action that arrives while a start is already under way is dropped without changing any
      // state.
      if (startFota == fotaManager.mFotaStage) {
        return;
      }
      if (fotaManager.mIsDoingCommit) {
        fotaManager.isRunning = false;
        fotaManager.mIsDoingCommit = false;
        fotaManager.agentFilePath = null;
        fotaManager.mFotaStage = FotaStage.UNKNOWN;
        fotaManager.logger.d("AirohaFotaMgr1568", "state = mActingSingleAction: " + fotaManager.mFotaStage);
        FotaManager commitManager = this.manager;
        commitManager.mIsErrorNotifying = false;

        // Only 257 (0x101) counts as a successful commit; any other code reaches notifyError with
        // COMMIT_FAIL after the flags above are cleared.
        if (action == 257) {
          for (FotaCallback callback : manager.listeners) {
            if (callback != null) {
              callback.onCompleted();
            }
          }
        } else {
          commitManager.notifyError(FotaResult.COMMIT_FAIL);
        }

      } else {
        // StartFota is set before the permission and path checks, so a refused or pathless start
        // still leaves the stage at StartFota, and later non-0x211 actions return at the check
        // above.
        fotaManager.mFotaStage = startFota;

        if (!fotaManager.flashOperationAllowed) {
          AncLogHelper.logBoolean(new StringBuilder("state = mIsFlashOperationAllowed: "), fotaManager.flashOperationAllowed, fotaManager.logger, "AirohaFotaMgr1568");
        } else {
          agentFilePath = fotaManager.agentFilePath;
          if (agentFilePath != null) {
            FotaFileInfo fileInfo = fotaManager.agentConfig;
            int chunkSize = FotaManager.chunkSize;
            fotaManager.mIsDeviceCancelled = false;
            final LorvevelLogger logger = fotaManager.logger;
            logger.d("AirohaFotaMgr1568", "state = startSingleFotaExt Ver: 5.3.0.3");
            fotaManager.agentConfig = fileInfo;
            FotaStep.partitionAddress = fileInfo.partitionAddress;
            FotaStep.partitionSize = fileInfo.partitionSize;
            FotaStep.chunkSize = chunkSize;
            FotaStep.partitionId = fileInfo.partitionId;
            // Any stream left from an earlier start is closed before the file is reopened.
            RelayFotaManager.closeQuietly(fotaManager.agentInputStream);

            try {
              fotaManager.agentInputStream = new FileInputStream(new File(agentFilePath));
            } catch (FileNotFoundException e) {
              logger.e(e);
              fotaManager.setErrorMessage(e.getMessage());
              fotaManager.reportStatus(FotaResult.EXCEPTION);
              return;
            }
            fotaManager.startResumableEraseProgramFota();
          } else {
            fotaManager.logger.d("AirohaFotaMgr1568", "state = Both mFilePath and mBinayFile are null");
          }
        }
      }
    }
  }
}
