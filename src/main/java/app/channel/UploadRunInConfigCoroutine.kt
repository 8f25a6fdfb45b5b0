/*
 * Uploads run-in settings through an authenticated API call, then completes the Flutter method
 * channel call with a null result on the main thread.
 */
package app.channel

import app.model.RunInSettingsRequest
import app.model.UserDataResponse
import com.dorrotia.controlapp.api.ApiClient
import app.devices.DeviceStore
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun uploadRunInConfig(
    scope: CoroutineScope,
    plugin: DeviceChannelPlugin,
    request: RunInSettingsRequest,
    result: MethodChannel.Result, ): Unit {
    // The reply is launched only after this call returns; an exception here leaves the channel
    // result unanswered.
    val userData: UserDataResponse =
        ApiClient(DeviceStore(plugin.app)).requestWithAuth(UserDataResponse::class.java, "app_run_in_tool", request, true)
    // The channel reply is delivered on the main thread.
    scope.launch(Dispatchers.Main) { result.success(null) }
}
