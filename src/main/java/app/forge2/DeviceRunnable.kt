/*
 * Runs one fixed action on a LorvevelDeviceSession, chosen by kind.
 */
package app.forge2

import app.device.control.LorvevelSdkManager

internal class DeviceRunnable(
    private val session: LorvevelDeviceSession,
    private val kind: Int
) : Runnable {

    override fun run() {
        // Kind 1 sets state 2 and then queries TWS connect status. Kind 2 reports OTA success
        // before setting state 2. Any kind other than 0, 1 or 2 only reports failure and leaves
        // the state unchanged.
        when (kind) {
            0 -> session.updateState(0)
            1 -> {
                session.updateState(2)
                LorvevelSdkManager.instance.deviceControl.getTwsConnectStatus(null)
            }
            2 -> {
                session.bridge.reportFirmwareUpdateStatus(LorvevelDeviceSession.OtaStage.SUCCEEDED)
                session.updateState(2)
            }
            else -> {
                session.bridge.reportFirmwareUpdateStatus(LorvevelDeviceSession.OtaStage.FAILED)
            }
        }
    }
}
