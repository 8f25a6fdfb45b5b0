/*
 * Fetches the firmware record for a device version. On success it copies the record into the given
 * firmware info, saves that as the device's state and reports it to the plugin. Failures send
 * nothing back.
 */
package app.channel

import app.devices.DeviceStore
import app.file.AppUtils
import app.model.DeviceVersionRequest
import app.model2.DeviceSettings
import com.dorrotia.controlapp.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReadFirmwareRecordCoroutine(
    private val scope: CoroutineScope,
    private val client: DeviceStore,
    private val request: DeviceVersionRequest,
    private val firmwareInfo: DeviceSettings.FirmwareInfo,
    private val deviceId: String,
    private val plugin: DeviceChannelPlugin,
) {
    fun run() {
        val result = ApiClient(client).getFirmware(request)
        // Store and report the record on the main thread
        scope.launch(Dispatchers.Main) {
            if (result.isSuccess()) {
                // The return value is unused, and the same firmwareInfo object is then stored and
                // reported.
                AppUtils.copyAppInfo(firmwareInfo, result)
                client.setDeviceState(deviceId, firmwareInfo)
                plugin.reportFirmwareRecord(firmwareInfo)
            }
        }
    }
}
