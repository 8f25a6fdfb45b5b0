package app.channel

import app.devices.DeviceStore
import app.model.DeviceSettingsRequest
import com.dorrotia.controlapp.api.ApiClient
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun uploadSoundConfig(
    scope: CoroutineScope,
    client: DeviceStore,
    request: DeviceSettingsRequest,
    result: MethodChannel.Result
): Unit {
    val response = ApiClient(client).getSoundSetting(request)
    // On failure the reply is sent on the main thread, and the stored config is kept.
    if (!response.isSuccess) {
        scope.launch(Dispatchers.Main) {
            result.success(null)
        }
        return
    }
    // On success the stored sound config is cleared and the reply is sent on the main thread.
    scope.launch(
        Dispatchers.Main
    ) {
        // Clearing comes first, so it is done before the reply is sent.
        client.clearSoundConfig()
        result.success(null)
    }
}
