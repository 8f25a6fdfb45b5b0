/*
 * Fetches firmware info from the SDK's FOTA control synchronously on the calling thread. It then
 * launches FirmwareVersionReporter on the main dispatcher, which updates the session's stored
 * version and, if asked, sends that version to the host.
 */
package app.forge2

import app.device.control.LorvevelSdkManager
import com.lorvevel.sdk.api.ota.FotaInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ReadFirmwareVersionCoroutine(
    private val device: LorvevelDeviceSession,
    private val notifyHost: Boolean
) {
    fun invokeSuspend(scope: CoroutineScope) {
        val control = LorvevelSdkManager.instance.fotaControl
        // An IllegalMonitorStateException from the request becomes null, so the reporter still
        // runs but does nothing.
        val firmwareInfo: FotaInfo? = try {
            control.requestDFUInfo()
        } catch (e: IllegalMonitorStateException) {
            null
        }
        val reporter = FirmwareVersionReporter(firmwareInfo, device, notifyHost)
        scope.launch(Dispatchers.Main) { reporter.invokeSuspend() }
    }
}

internal class FirmwareVersionReporter(
    private val firmwareInfo: FotaInfo?,
    private val device: LorvevelDeviceSession,
    private val notifyHost: Boolean
) {
    fun invokeSuspend() {
        val version = firmwareInfo?.getFwVersion()
        if (version != null) {
            // Listeners hear FIRMWARE_VERSION_CHANGED only when the version differs from the
            // stored one. The host report below is sent even when the version is unchanged.
            if (device.lorvevelDevice.getFirmwareVer() != version) {
                device.lorvevelDevice.setFirmwareVer(version)
                device.notifyListeners(LorvevelDeviceSession.DeviceEvent.FIRMWARE_VERSION_CHANGED)
            }
            if (notifyHost) {
                device.bridge.channel.invokeMethod(
                        "reportFirmwareVersion",
                        version,
                        null
                )
            }
        }
    }
}
