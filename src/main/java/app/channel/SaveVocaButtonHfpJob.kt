/*
 * Posts an HFP tap update from config to the server through an authenticated API call, then
 * answers the pending Flutter method call with null. The request runs synchronously inside run,
 * and the main-thread reply is scheduled only once it returns.
 */
package app.channel

import app.devices.DeviceStore
import app.model.DeviceDataResponse
import app.model.HfpTapUpdateRequest
import com.dorrotia.controlapp.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import io.flutter.plugin.common.MethodChannel

class SaveVocaButtonHfpJob(
    private val scope: CoroutineScope,
    private val plugin: DeviceChannelPlugin,
    private val config: HfpTapUpdateRequest,
    private val result: MethodChannel.Result
) {
    fun run() {
        val apiClient = ApiClient(DeviceStore(plugin.app))

        // This call blocks the calling thread. An exception here prevents the reply, leaving the
        // Flutter call pending.
        val deviceDataResponse = apiClient.requestWithAuth(
            DeviceDataResponse::class.java,
            "app_earphone_setting_V1_3",
            config,
            true
        )

        // Reply to the Flutter side on the main thread
        scope.launch(Dispatchers.Main) {
            // Null is returned regardless of the response. It marks only that the request
            // completed without an exception.
            result.success(null)
        }
    }
}
