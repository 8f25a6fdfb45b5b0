/*
 * Runs the automatic commit after a foreground file-system transfer: it announces
 * STATUS_AUTO_REBOOT, waits one second, calls applyNewFirmware with the settings' battery
 * threshold, then sets rebootDone so later progress uses the second-phase scale.
 */
package app.device.control;

import com.lorvevel.sdk.api.utils.FotaStatus;

public final class RebootTask implements Runnable {
	
	public final FotaTransferListener fotaTransferListener;

	public RebootTask(FotaTransferListener tl) {
		fotaTransferListener = tl;
	}

	public void run() {
		try {
			fotaTransferListener.controller.session.isFotaRunning = false;
			
			fotaTransferListener.controller.session.fotaStatus = FotaStatus.STATUS_AUTO_REBOOT;
			FotaController.notifyStatusChanged(fotaTransferListener.controller, fotaTransferListener.controller.session.fotaStatus);

			Thread.sleep(1000);

			fotaTransferListener.controller.applyNewFirmware(fotaTransferListener.controller.settings.getBatteryLevelThrd());
			fotaTransferListener.controller.rebootDone = true;
		}
		catch (Exception e) {
			fotaTransferListener.controller.logger.e(e);
		}
	}
}
