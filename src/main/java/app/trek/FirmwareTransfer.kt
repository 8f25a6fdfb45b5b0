package app.trek

import app.device.control.LorvevelSdkManager
import com.lorvevel.sdk.api.ota.FotaSettings
import java.io.File

/**
 * Starts the OTA data transfer of the given firmware file to the TREK device.
 */
fun startFirmwareTransfer(firmwareFile: File, device: TrekDevice) {
    val settings = FotaSettings(
        FotaSettings.FotaTypeEnum.Typical, FotaSettings.FotaTargetEnum.Dual,
        firmwareFile.absolutePath, firmwareFile.absolutePath
    ).apply {
        setFotaMode(FotaSettings.FotaModeEnum.Active)
        setBatteryLevelThrd(device.batteryThreshold)
    }
    LorvevelSdkManager.instance.fotaControl.startDataTransfer(settings, null)
}
