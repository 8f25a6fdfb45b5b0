package app.channel

import app.devices.DeviceStore
import app.model.AmbientSoundRequest
import app.model.StatusDataResponse
import com.dorrotia.controlapp.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import io.flutter.plugin.common.MethodChannel

/**
 * Posts the AmbientSoundRequest to app_control_surround_sound and expects a StatusDataResponse,
 * not a DeviceDataResponse.
 */
class SaveAero2SoundEffectJob(
    private val scope: CoroutineScope,
    private val plugin: DeviceChannelPlugin,
    private val config: AmbientSoundRequest,
    private val result: MethodChannel.Result
) {
    fun run() {
        val apiClient = ApiClient(DeviceStore(plugin.app))

        // Runs on the calling thread. If this throws, no reply is launched and result.success is never
        // called.
        val statusDataResponse = apiClient.requestWithAuth(
            StatusDataResponse::class.java,
            "app_control_surround_sound",
            config,
            true
        )

        // Reply to the Flutter side on the main thread
        scope.launch(Dispatchers.Main) {
            result.success(null)
        }
    }
}
