package app.trek

import app.device.control.LorvevelSdkManager
import com.lorvevel.sdk.api.ota.FotaInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Reads the firmware version of the TREK device and reports it (written for the build:
 * FirmwarePlugin calls it, but the first commit holds no file of it). The request blocks the
 * calling thread; the version is stored and reported on Main.
 */
fun CoroutineScope.readFirmwareVersion(device: TrekDevice) {
    // The SDK may throw IllegalMonitorStateException; that counts as no info.
    val fotaInfo: FotaInfo? = try {
        LorvevelSdkManager.instance.fotaControl.requestDFUInfo()
    } catch (e: IllegalMonitorStateException) {
        null
    }
    launch(Dispatchers.Main) {
        fotaInfo?.fwVersion?.let { version ->
            device.lorvevelDevice.firmwareVer = version
            device.dispatchEvent(TrekDevice.Event.FIRMWARE_VERSION_CHANGED)
            device.app.trekManager!!.channel.invokeMethod("reportFirmwareVersion", version, null)
        }
    }
}
