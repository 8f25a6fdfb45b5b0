/*
 * Sends the HFP tap settings in config to the server through an authenticated API call, then
 * answers the pending Flutter method call with null. The network call runs synchronously inside
 * run, and the reply is sent only after it returns.
 */
package app.channel

import app.devices.DeviceStore
import app.model.DeviceDataResponse
import app.model.HfpTapSettingsRequest
import com.dorrotia.controlapp.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import io.flutter.plugin.common.MethodChannel

class SaveAero2ButtonHfpJob(
    private val scope: CoroutineScope,
    private val plugin: DeviceChannelPlugin,
    private val config: HfpTapSettingsRequest,
    private val result: MethodChannel.Result
) {
    fun run() {
        val apiClient = ApiClient(DeviceStore(plugin.app))

        // This call blocks the invoking thread. An exception here skips the reply below and leaves
        // the Flutter call unanswered.
        val deviceDataResponse = apiClient.requestWithAuth(
            DeviceDataResponse::class.java,
            "app_earphone_setting_V1_3",
            config,
            true
        )

        // Reply to the Flutter side on the main thread
        scope.launch(Dispatchers.Main) {
            // The fetched response is not passed back. Null signals only that the request
            // completed without throwing.
            result.success(null)
        }
    }
}
