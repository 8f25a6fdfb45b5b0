/*
 * Waits 100 ms, clears the FotaManager's stage queue and current stage when a queue exists, and
 * then calls queryAfterConnected. A failed sleep is logged and does not stop the reset.
 */
package fota;

import java.util.Collection;

public final class ResetTask implements Runnable {
  public final FotaManager manager;

  public ResetTask(FotaManager fotaManager) {
    this.manager = fotaManager;
  }

  @Override
  public final void run() {
    FotaManager fotaManager = this.manager;
    try {
      Thread.sleep(100L);
    } catch (Exception e) {
      fotaManager.logger.e(e);
    }
    Collection<?> stageQueue = fotaManager.mStagesQueue;
    if(stageQueue != null) {
      stageQueue.clear();
      fotaManager.mCurrentStage = null;
    }

    fotaManager.queryAfterConnected();
  }
}
