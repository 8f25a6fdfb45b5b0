/*
 * A Runnable that sets device state 0 when mode is 0; any other mode sets state 2 and then
 * requests the TWS connection status.
 */
package app.plugin

import app.device.control.LorvevelSdkManager

class DeviceStateTask(
    private val device: VocaDevice,
    private val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> device.setState(0)
            else -> {
                device.setState(2)
                LorvevelSdkManager.instance.deviceControl.getTwsConnectStatus(null)
            }
        }
    }
}
