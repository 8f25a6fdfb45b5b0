/*
 * After a 100 ms pause, empties the relay manager's stage queue, drops its current stage and then
 * queries the device again through queryAfterConnected. An interrupted sleep is only logged, and
 * the reset still goes on.
 */
package fota;

import java.util.Collection;

public final class ResetRelayTask implements Runnable {

  public final RelayFotaManager manager;

  public ResetRelayTask(RelayFotaManager relayFotaManager) {
    this.manager = relayFotaManager;
  }


  @Override
  public final void run() {
    RelayFotaManager fotaManager = this.manager;
    try {
      Thread.sleep(100L);
    } catch (Exception e) {
      fotaManager.logger.e(e);
    }
    Collection<?> stagesQueue = fotaManager.stagesQueue;
    if (stagesQueue != null) {
      stagesQueue.clear();
      fotaManager.currentStage = null;
    }
    fotaManager.queryAfterConnected();
  }
}
