package app.trek

import app.device.control.LorvevelSdkManager

/**
 * The connection follow-ups that TrekDevice posts (written for the build: TrekDevice names it, but
 * the first commit holds no file of it). Kind 0, after a failed connect, sets state 0; any other
 * kind, after the connected status, sets state 2 and asks for the TWS status.
 */
class RetryConnect(
    private val device: TrekDevice,
    private val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> device.setState(0)
            else -> {
                device.setState(2)
                LorvevelSdkManager.instance.deviceControl.getTwsConnectStatus(null)
            }
        }
    }
}
