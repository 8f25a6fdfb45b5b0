/*
 * Queries DFU info from the SDK, then on the main thread normalizes the firmware version. It
 * stores the version on the device, broadcasts the change and reports it to Flutter, in that
 * order. A null info or a null version ends quietly, with nothing stored or sent.
 */
package app.plugin

import com.lorvevel.sdk.api.ota.FotaSettings
import app.device.control.LorvevelSdkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FirmwareVersionReader(
    private val scope: CoroutineScope,
    private val device: VocaDevice
) {

    fun read() {
        val fotaControl = LorvevelSdkManager.instance.fotaControl
        val info = when (device.model) {
            VocaDevice.VocaModel.TWS -> fotaControl.requestDFUInfo()
            else -> fotaControl.requestDFUInfo(FotaSettings.FotaTargetEnum.Single)
        }

        scope.launch(Dispatchers.Main) {
            if (info != null) {
                val rawVersion = info.fwVersion
                if (rawVersion != null) {
                    val normalizedVersion = normalizeVersion(rawVersion)
                    device.device.setFirmwareVer(normalizedVersion)
                    device.broadcastEvent(VocaDevice.VocaEvent.FIRMWARE_VERSION_CHANGED)
                    device.app.vocaManager!!.channel.invokeMethod("reportFirmwareVersion", normalizedVersion, null)
                }
            }
        }
    }

    /**
     * Any string containing "2.9_" becomes "2.9.0". Otherwise one leading v or V is stripped, so
     * "V1.4.2" gives "1.4.2" and "1.4.2" stays unchanged.
     */
    private fun normalizeVersion(version: String): String {
        return when {
            version.contains("2.9_") -> "2.9.0"
            else -> if (version.startsWith("v", true)) version.substring(1) else version
        }
    }
}
