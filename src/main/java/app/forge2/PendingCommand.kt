package app.forge2

import app.device.control.LorvevelSdkManager

/**
 * The OTA follow-ups that LorvevelDeviceSession posts (written for the build: the session names it,
 * but the first commit holds no file of it). Kind 0, after the reboot status, applies the new
 * firmware; any other kind reports the update as cancelled.
 */
internal class PendingCommand(
    private val session: LorvevelDeviceSession,
    private val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> LorvevelSdkManager.instance.fotaControl.applyNewFirmware(session.batteryThreshold)
            else -> session.bridge.reportFirmwareUpdateStatus(LorvevelDeviceSession.OtaStage.CANCELED)
        }
    }
}
