package fota;

import com.lorvevel.liblogger.LorvevelLogger;

import device.DeviceRole2;
import flow.FotaStage;
import mmi.flow.ProcessStage;
import logutil.LogUtil;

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
      // In dual-device mode the start is reported as partner FOTA, otherwise as agent FOTA.
      if (fotaManager.dualDeviceMode) {
        fotaManager.notifyStateObservers(ProcessStage.PartnerFota);
      } else {
        fotaManager.notifyStateObservers(ProcessStage.AgentFota);
      }

      for (FotaCallback callback : manager.fotaCallbacks) {
        if (callback != null) {
          callback.onFotaStarted();
        }
      }
    } else {
      FotaManager2 fotaManager = this.manager;
      // A response during a commit clears the running, commit and file state before the outcome is
      // reported.
      if (fotaManager.commitInProgress) {
        fotaManager.fotaRunning = false;
        fotaManager.commitInProgress = false;
        fotaManager.filePath = null;
        fotaManager.dualFotaState = FotaStage.UNKNOWN;
        LorvevelLogger logger = fotaManager.logger;
        DeviceRole2 currentRole = FotaManager2.currentRole;
        logger.d("LorvevelLeaFotaMgr", "state = mActingSingleAction: " + fotaManager.dualFotaState);
        // Only 0x101 is reported as committed. Any other action is reported as COMMIT_FAIL.
        if (action == 0x101) {
          for (FotaCallback callback : this.manager.fotaCallbacks) {
            if (callback != null) {
              callback.onCommitted();
            }
          }
        } else {
          manager.notifyError(FotaResult.COMMIT_FAIL);
        }

        // Finish is sent after both success and failure.
        manager.notifyStateObservers(ProcessStage.Finish);

      } else {
        // When verification is disabled, the state is only logged and no query follows.
        if (!fotaManager.verifyEnabled) {
          LorvevelLogger logger = fotaManager.logger;
          DeviceRole2 currentRole = FotaManager2.currentRole;
          LogUtil.appendAndLog(new StringBuilder("state = mIsFlashOperationAllowed: "), fotaManager.verifyEnabled, logger, "LorvevelLeaFotaMgr");
        } else {
          // The host's device id is compared case-insensitively. A match with binaryFile selects
          // the agent query, a match with partnerFilePath selects the partner query, and no match
          // does nothing.
          String hostDeviceId = fotaManager.currentHost.currentState.deviceId;
          if (hostDeviceId.equalsIgnoreCase(fotaManager.binaryFile)) {
            fotaManager.notifyStateObservers(ProcessStage.AgentQuery);
          } else if (fotaManager.currentHost.currentState.deviceId.equalsIgnoreCase(fotaManager.partnerFilePath)) {
            manager.notifyStateObservers(ProcessStage.PartnerQuery);
          }
        }
      }
    }
  }
}
