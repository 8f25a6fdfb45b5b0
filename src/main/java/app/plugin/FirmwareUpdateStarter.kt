/*
 * Builds FOTA settings from the device model, the firmware file and the device's battery
 * threshold, then starts the data transfer through the shared SDK manager.
 */
package app.plugin

import com.lorvevel.sdk.api.ota.FotaSettings
import app.device.control.LorvevelSdkManager
import java.io.File

class FirmwareUpdateStarter(
    private val device: VocaDevice,
    private val file: File
) {

    fun start() {
        // TWS models are updated as a Dual target; every other model uses Single.
        val target = when (device.model) {
            VocaDevice.VocaModel.TWS -> FotaSettings.FotaTargetEnum.Dual
            else -> FotaSettings.FotaTargetEnum.Single
        }

        val settings = FotaSettings(
            FotaSettings.FotaTypeEnum.Typical,
            target,
            file.absolutePath,
            file.absolutePath
        )

        settings.fotaMode = FotaSettings.FotaModeEnum.Active
        settings.setBatteryLevelThrd(device.batteryThreshold)
        LorvevelSdkManager.instance.fotaControl.startDataTransfer(settings, null)
    }
}
