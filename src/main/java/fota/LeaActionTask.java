/*
 * Runs one FOTA action for a FotaManager2 by driving its process-stage observers instead of
 * starting a transfer directly. Code 0x211 announces partner or agent FOTA and tells the callbacks
 * that the transfer is done. Other codes end a commit in progress, reporting success only for
 * 0x101 and COMMIT_FAIL otherwise, and then announce Finish. With no commit running and flash
 * allowed, the current host address is compared with the agent and partner paths to announce the
 * matching query stage.
 */
package fota;

import com.lorvevel.liblogger.LorvevelLogger;

import device.DeviceRole2;
import mmi.flow.ProcessStage;
import lorvevel.listeners.AncLogHelper;

public final class LeaActionTask implements Runnable {

  public final int action;
  public final FotaManager2 manager;

  public LeaActionTask(FotaManager2 fotaManager, int action) {
    this.manager = fotaManager;
    this.action = action;
  }


  @Override
  public final void run() {
    if (action == 0x211) {
      FotaManager2 fotaManager = this.manager;
      // 0x211: the image is written and waits for the commit. In dual-device mode this is reported
      // as partner FOTA, otherwise as agent FOTA.
      if (fotaManager.dualDeviceMode) {
        fotaManager.notifyStateObservers(ProcessStage.PartnerFota);
      } else {
        fotaManager.notifyStateObservers(ProcessStage.AgentFota);
      }

      for (FotaCallback callback : manager.fotaCallbacks) {
        if (callback != null) {
          callback.onTransferCompleted();
        }
      }
    } else {
      FotaManager2 fotaManager = this.manager;
      // Commit state is cleared before any callback runs, and Finish is announced after both
      // success and failure.
      if (fotaManager.commitInProgress) {
        fotaManager.fotaRunning = false;
        fotaManager.commitInProgress = false;
        fotaManager.filePath = null;
        fotaManager.fotaState = mmi.flow.FotaStage.UNKNOWN;
        LorvevelLogger logger = fotaManager.logger;
        DeviceRole2 currentRole = FotaManager2.currentRole;
        logger.d("LorvevelLeaFotaMgr", "state = mActingSingleAction: " + fotaManager.fotaState);
        if (action == 0x101) {
          for (FotaCallback callback : this.manager.fotaCallbacks) {
            if (callback != null) {
              callback.onCompleted();
            }
          }
        } else {
          manager.notifyError(FotaResult.COMMIT_FAIL);
        }

        manager.notifyStateObservers(ProcessStage.Finish);

      } else {
        if (!fotaManager.flashAllowed) {
          LorvevelLogger logger = fotaManager.logger;
          DeviceRole2 currentRole = FotaManager2.currentRole;
          AncLogHelper.logBoolean(new StringBuilder("state = mIsFlashOperationAllowed: "), fotaManager.flashAllowed, logger, "LorvevelLeaFotaMgr");
        } else {
          // Matching ignores case, so an address in upper case matches the same path in lower
          // case; an address that matches neither path announces nothing.
          String hostDeviceId = fotaManager.currentHost.currentState.address;
          if (hostDeviceId.equalsIgnoreCase(fotaManager.agentFilePath)) {
            fotaManager.notifyStateObservers(ProcessStage.AgentQuery);
          } else if (fotaManager.currentHost.currentState.address.equalsIgnoreCase(fotaManager.partnerFilePath)) {
            manager.notifyStateObservers(ProcessStage.PartnerQuery);
          }
        }
      }
    }
  }
}
