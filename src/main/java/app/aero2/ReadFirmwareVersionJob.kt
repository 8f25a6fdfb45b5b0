/*
 * Asks the Lorvevel SDK's FOTA control for DFU info on the calling thread. On the main thread, it
 * then records the reported firmware version on the device, notifies state listeners and reports
 * the version to Flutter.
 */
package app.aero2

import app.device.control.LorvevelSdkManager
import com.lorvevel.sdk.api.ota.FotaInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReadFirmwareVersionJob(private val scope: CoroutineScope, private val device: Aero2Device) {

    fun run() {
        // The SDK may throw IllegalMonitorStateException; treat that as no info available
        val fotaInfo: FotaInfo? = try {
            LorvevelSdkManager.instance.fotaControl.requestDFUInfo()
        } catch (ex: IllegalMonitorStateException) {
            null
        }
        scope.launch(Dispatchers.Main) {
            // If there is no info or no version, nothing is updated or reported.
            fotaInfo?.fwVersion?.let { firmwareVersion ->
                device.lorvevelDevice.firmwareVer = firmwareVersion
                device.notifyStateChanged(Aero2Device.StateChange.FIRMWARE_VERSION_CHANGED)
                device.app.aeroProManager!!.channel.invokeMethod("reportFirmwareVersion", firmwareVersion, null)
            }
        }
    }
}
