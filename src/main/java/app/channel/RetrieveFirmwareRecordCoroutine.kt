/*
 * Fetches the firmware record for a device and merges it into the device's stored state. It then
 * schedules the next check, saves and reports that state, and answers with its getCodeLeft value.
 * A failed fetch answers null and leaves the stored state untouched.
 */
package app.channel

import io.flutter.plugin.common.MethodChannel
import app.devices.DeviceStore
import app.file.AppUtils
import app.model.DeviceVersionRequest
import com.dorrotia.controlapp.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RetrieveFirmwareRecordCoroutine(
    private val scope: CoroutineScope,
    private val client: DeviceStore,
    private val request: DeviceVersionRequest,
    private val deviceId: String,
    private val plugin: DeviceChannelPlugin,
    private val callback: MethodChannel.Result,
) {

    fun run() {
        val result = ApiClient(client).getFirmware(request)

        // Store, report and answer on the main thread
        scope.launch(Dispatchers.Main) {
            if (result.isSuccess()) {
                // Loading, copying, scheduling and saving run in this order in one main-thread
                // block, so the saved state holds both the copied record and the new check
                // schedule.
                val persistentData = client.getDeviceState(deviceId)

                AppUtils.copyAppInfo(persistentData, result)

                persistentData.scheduleNextCheck()

                client.setDeviceState(deviceId, persistentData)

                plugin.reportFirmwareRecord(persistentData)

                callback.success(persistentData.getCodeLeft())
            } else {
                callback.success(null)
            }

        }
    }
}
