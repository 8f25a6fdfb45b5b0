/*
 * Builds and starts the relay FOTA sequence, which targets the partner device. It renews the stage
 * queue, marks the dual action as StartFota and sets the shared static role to PARTNER. It then
 * queues seven steps and starts polling the queue, which runs them in the order they were offered.
 */
package fota;

import com.lorvevel.liblogger.LorvevelLogger;

import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import mmi.flow.TwsStage;
import app.fota3.CheckIntegrityRelayStep;
import app.fota3.CheckIntegrityStep;
import app.fota3.FotaWriteState;
import app.fota.tws.WriteFlashRelayStep;
import worker.FotaStep;
import worker.FotaStage;

public final class StartRelayTask implements Runnable {
  public final RelayFotaManager manager;

  public StartRelayTask(RelayFotaManager fotaManager) {
    this.manager = fotaManager;
  }


  @Override
  public final void run() {
    RelayFotaManager fotaManager = this.manager;
    LorvevelLogger logger = fotaManager.logger;
    logger.d("AirohaFotaMgr1568Relay",
        AncLogHelper.logAndStartBuilder(logger, "AirohaFotaMgr1568Relay", "function = doRelayFOTA Ver:5.3.0.3", "state = relayFilePath:")
            .append(fotaManager.partnerFilePath).toString());
    fotaManager.renewStageQueue();
    fotaManager.dualAction = TwsStage.StartFota;
    RelayFotaManager.deviceRole = DeviceRole2.PARTNER;
    FotaWriteState firstStateStep = new FotaWriteState(fotaManager, 784, 0);
    WriteFlashRelayStep writeFlashStep = new WriteFlashRelayStep(fotaManager);
    CheckIntegrityStep checkIntegrityStep = new CheckIntegrityStep(fotaManager, (byte) 0);
    FotaWriteState secondStateStep = new FotaWriteState(fotaManager, 785, 0);
    FotaStep relayCheckStep = new CheckIntegrityRelayStep(fotaManager);
    FotaWriteState partnerStateStep = new FotaWriteState(fotaManager, 785, 1);
    app.fota3.FotaStep finishStep = new app.fota3.FotaStep(fotaManager, 3);
    // The partner-state step is registered as skippable under the relay integrity check, and it is
    // also queued on its own right after that check.
    relayCheckStep.addSkipStage(FotaStage.SkipType.WritePartnerStateCheckIntegrity_stages, partnerStateStep);
    // Queue order differs from construction order: state write, flash write, relay integrity
    // check, partner state write, local integrity check, second state write, then finish.
    fotaManager.stagesQueue.offer(firstStateStep);
    fotaManager.stagesQueue.offer(writeFlashStep);
    fotaManager.stagesQueue.offer(relayCheckStep);
    fotaManager.stagesQueue.offer(partnerStateStep);
    fotaManager.stagesQueue.offer(checkIntegrityStep);
    fotaManager.stagesQueue.offer(secondStateStep);
    fotaManager.stagesQueue.offer(finishStep);
    fotaManager.startPollStageQueue();
  }
}
