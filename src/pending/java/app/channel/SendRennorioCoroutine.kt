package app.channel

import app.devices.DeviceStore
import app.model.HearingTestRequest
import app.model.ServerDataResponse
import com.dorrotia.controlapp.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun sendRennorio(scope: CoroutineScope, plugin: FlutterApiPlugin, request: HearingTestRequest, result: vc.h_2.d_2): Unit {
    // The authenticated request blocks the calling thread; the null reply is posted to the main
    // thread only after it returns.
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
    ) { result.c(null) }
}
