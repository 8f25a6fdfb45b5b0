/*
 * Turns transfer events from the FOTA manager into progress percentages and status changes on the
 * FotaController it was built with, writing that controller's and its session's fields and
 * notifying through FotaController's static helpers. On completion it either announces a reboot
 * or, for a foreground file-system upgrade whose file system is not yet valid, starts a RebootTask
 * that commits automatically.
 */
package app.device.control;

import com.lorvevel.sdk.api.utils.FotaStatus;

import device.DeviceRole2;
import fota.manager.FotaExListener;

public final class FotaTransferListener implements FotaExListener {

	private static final String TAG = "AB1562FotaControl";
	
	public final FotaController controller;
	
	public FotaTransferListener(FotaController controller) {
		this.controller = controller;
	}

	@Override
	public void onEnabledChanged(boolean isRightSide) {
		controller.logger.d(TAG, "function = onAgentChannelReceived: isRightSide: " + isRightSide);
		
		this.controller.rightSide = isRightSide;
	}

	@Override
	public void onCompleted() {
		controller.logger.d(TAG, "function = onCompleted");
	}
	
	@Override
	public void onTransferCompleted() {
		controller.logger.d(TAG, "function = onTransferCompleted");
		
		// Ignored unless a transfer was started and is still marked running.
		if(controller.settings != null && controller.session.isFotaRunning) {
			if(controller.fileSystemUpgrade) {
				// Single-device path: reports 100 when the stored query code matches one fixed
				// value, otherwise 50, because a file-system upgrade spans two halves.
				if(!controller.singleTarget) {
					
					if(controller.singleState.filePath.equals("02 22")) {
						FotaController.notifyProgressChanged(controller, 100);
					}
					else {
						FotaController.notifyProgressChanged(controller, 50);
					}
				}
				else {
					if(controller.dualState.filePath.equals("03 22") && controller.dualState.sha256.equals("03 22")) {
						FotaController.notifyProgressChanged(controller, 100);
					}
					else {
						FotaController.notifyProgressChanged(controller, 50);
					}
				}
			}
			else {
				FotaController.notifyProgressChanged(controller, 100);
			}
			
			// The automatic commit runs on a new thread so this callback is not held up by
			// RebootTask's one-second sleep.
			if(controller.fileSystemUpgrade && !controller.fileSystemValid && !controller.settings.isBackgroundFOTA()) {
				new Thread(new RebootTask(this)).start();
			}
			else {
				controller.session.isFotaRunning = false;
				controller.session.fotaStatus = FotaStatus.STATUS_REBOOT;
				FotaController.notifyStatusChanged(controller, this.controller.session.fotaStatus);
			}
		}
	}

	@Override
	public void onRebooted() {
		controller.logger.d(TAG, "function = onDeviceRebooted");
		
		controller.session.isFotaRunning = false;
		this.controller.session.fotaStatus = FotaStatus.STATUS_SUCCEED;
		
		FotaController.notifyStatusChanged(controller, this.controller.session.fotaStatus);
	}

	@Override
	public void onProgressChanged(int role, int progressValue) {
		controller.logger.d(TAG, "function = onProgressChanged: role: " + role + "; progress: " + progressValue);
		
		// Values of 0 and 100 are never forwarded; completion reports its own 100 or 50.
		if(progressValue == 0 || progressValue == 100 || controller.settings == null) {
			controller.logger.d(TAG, "state = skip this progress update!");
		}
		else if(controller.settings.isBackgroundFOTA() && progressValue == 50) {
			return;
		}
		else if(!controller.singleTarget) {
			// Single-device path forwards the raw value.
			controller.progress = progressValue;
			FotaController.notifyProgressChanged(controller, controller.progress);	
		}
		else {
			if(controller.fileSystemUpgrade) {
				// Second phase: agent values 50 to 100 map to 50 to 75 and partner values to 75 to
				// 100; for example, agent 70 gives 60 and partner 70 gives 85.
				if(controller.rebootDone) {
					if(role == DeviceRole2.PARTNER.getId()) {
						if(progressValue == 50) {
							controller.progress = 75;
						}
						else {
							controller.progress =  (progressValue - 50) / 2 + 75;
						}
					}
					else {
						if(progressValue == 50) {
							controller.progress = progressValue;
						}
						else {
							controller.progress =  (progressValue - 50) / 2 + 50;
						}
					}
					FotaController.notifyProgressChanged(controller, controller.progress);
				}
				else {
					// First phase: the value is halved and the partner gets 25 added, so partner
					// 40 gives 45; once progress equals 50 it stays there.
					if(controller.progress != 50) {
						controller.progress = progressValue / 2;
						
						if(role == DeviceRole2.PARTNER.getId()) {
							controller.progress += 25;
						}
					}
					
					FotaController.notifyProgressChanged(controller, controller.progress);
				}
			}
			else {
				// Without a file system the agent fills 0 to 50 and the partner 50 to 100; for
				// example, agent 60 gives 30 and partner 60 gives 80.
				controller.progress = progressValue / 2;
				
				if(role == DeviceRole2.PARTNER.getId())
					controller.progress += 50;
				
				FotaController.notifyProgressChanged(controller, controller.progress);
			}
		}
	}

	@Override
	public void onError(int stageEnum, int errorEnum) {
		controller.logger.d(TAG, "function = onFailed: stageEnum: " + stageEnum + "; errorEnum: " + errorEnum);
		
		controller.session.isFotaRunning = false;
		// Clears the image paths before publishing the status mapped from errorEnum.
		controller.transferController.setSingleFilePath(null, null);
		controller.session.fotaStatus = FotaStatus.getEnum(errorEnum);
		
		FotaController.notifyStatusChanged(controller, controller.session.fotaStatus);
	}

}
