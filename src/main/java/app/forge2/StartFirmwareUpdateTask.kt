/*
 * Starts a firmware-over-the-air transfer through the shared SDK manager, using the downloaded
 * file and the session's battery threshold.
 */
package app.forge2

import app.device.control.LorvevelSdkManager
import com.lorvevel.sdk.api.ota.FotaSettings
import java.io.File

class StartFirmwareUpdateTask(private val firmwareFile: File, private val device: LorvevelDeviceSession) {

    fun run() {

        // For the Dual target, the same absolute path is passed as the image for both sides.
        val fosSettings = FotaSettings(
            FotaSettings.FotaTypeEnum.Typical,
            FotaSettings.FotaTargetEnum.Dual,
            firmwareFile.absolutePath,
            firmwareFile.absolutePath
        )

        fosSettings.fotaMode = FotaSettings.FotaModeEnum.Active
        // Copies the session's battery threshold into the settings, so the SDK applies the
        // session's current value.
        fosSettings.batteryLevelThrd = device.batteryThreshold

        // No listener is passed, so this call gives no progress or result callback.
        LorvevelSdkManager.instance.fotaControl.startDataTransfer(fosSettings, null)

    }

}
