/*
 * Starts an over-the-air transfer of one firmware file through the Lorvevel SDK. The same path is
 * passed for both image arguments, with a typical type, a dual target and active mode.
 */
package app.aero2

import app.device.control.LorvevelSdkManager
import com.lorvevel.sdk.api.ota.FotaSettings
import java.io.File

class StartFirmwareTransfer(private val file: File, private val device: Aero2Device) {

    fun run() {
        val fotaSettings = FotaSettings(
            FotaSettings.FotaTypeEnum.Typical,
            FotaSettings.FotaTargetEnum.Dual,
            file.absolutePath,
            file.absolutePath
        )
        fotaSettings.fotaMode = FotaSettings.FotaModeEnum.Active
        fotaSettings.batteryLevelThrd = device.batteryThreshold
        // No callback is passed, so this call returns no progress or result.
        LorvevelSdkManager.instance.fotaControl.startDataTransfer(fotaSettings, null)
    }
}
