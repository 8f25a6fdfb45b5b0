package app.channel

import app.devices.DeviceStore
import app.model.AmbientModeRequest
import app.model.StatusDataResponse
import com.dorrotia.controlapp.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import io.flutter.plugin.common.MethodChannel

/**
 * Posts the AmbientModeRequest to app_control_surround_sound, the same path as
 * SaveAero2SoundEffectJob.
 */
class SaveVocaSoundEffectJob(
    private val scope: CoroutineScope,
    private val plugin: DeviceChannelPlugin,
    private val config: AmbientModeRequest,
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
