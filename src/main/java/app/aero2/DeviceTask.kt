package app.aero2

import app.device.control.LorvevelSdkManager

class DeviceTask(
    val device: Aero2Device,
    val opcode: Int
) : Runnable {

    override fun run() {
        // Any opcode other than 0 applies new firmware with the device's battery threshold.
        when (opcode) {
            0 -> device.state = 0
            else -> {
                LorvevelSdkManager.instance.fotaControl.applyNewFirmware(device.batteryThreshold)
            }
        }
    }
}
