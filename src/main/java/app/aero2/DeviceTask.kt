package app.aero2

import app.device.control.LorvevelSdkManager

class DeviceTask(
    val device: Aero2Device,
    val opcode: Int
) : Runnable {

    override fun run() {
        // Any opcode other than 0 applies new firmware with the device's retryTimeoutSeconds.
        when (opcode) {
            0 -> device.state = 0
            else -> {
                val retries = device.otaLimit
                LorvevelSdkManager.instance.fotaControl.applyNewFirmware(retries)
            }
        }
    }
}
