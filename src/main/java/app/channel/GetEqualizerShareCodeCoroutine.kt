/*
 * Fetches an equalizer share code for a device from "app_get_eq_share_code" and answers the method
 * channel with a one-entry map. The map is built before the switch to the main dispatcher, which
 * only delivers it.
 */
package app.channel

import io.flutter.plugin.common.MethodChannel
import app.devices.DeviceStore
import app.file.AppUtils
import app.model.DeviceIdRequest
import app.model.EqShareResponse
import com.dorrotia.controlapp.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetEqualizerShareCodeCoroutine(
    private val scope: CoroutineScope,
    private val client: DeviceStore,
    private val request: DeviceIdRequest,
    private val plugin: DeviceChannelPlugin,
    private val callback: MethodChannel.Result,
) {
    fun run() {
        val result = ApiClient(client).requestWithAuth(
            EqShareResponse::class.java, "app_get_eq_share_code", request, true
        )

        // Exactly one key is set, shareCode on success and errorMessage otherwise, so the caller
        // checks which key is present.
        val obj: HashMap<String, String> = if (result.isSuccess()) {
            hashMapOf("shareCode" to result.getEqShareCode())
        } else {
            hashMapOf("errorMessage" to plugin.app.getString(AppUtils.getErrorMessageResId(result)))
        }

        // Report back on the main thread
        scope.launch(Dispatchers.Main) {
            callback.success(obj)
        }
    }
}
