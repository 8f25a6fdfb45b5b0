/*
 * Sends a hearing-test request to the server through an authenticated API call, then answers the
 * Flutter method channel with a null result on the main thread.
 */
package app.channel

import app.devices.DeviceStore
import app.model.HearingTestRequest
import app.model.ServerDataResponse
import com.dorrotia.controlapp.api.ApiClient
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun sendRennorio(scope: CoroutineScope, plugin: DeviceChannelPlugin, request: HearingTestRequest, result: MethodChannel.Result): Unit {
    // The response comes back directly, so the reply is launched only after this call returns; if
    // it throws, no reply is sent.
    val serverData: ServerDataResponse =
        ApiClient(DeviceStore(plugin.app)).requestWithAuth(
            ServerDataResponse::class.java,
            "app_tailorID",
            request,
            true
        )
    // The channel reply is delivered on the main thread.
    scope.launch(
        Dispatchers.Main
    ) { result.success(null) }
}
