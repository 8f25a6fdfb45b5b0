package com.dorrotia.controlapp.forge

import com.dorrotia.controlapp.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.model.DeviceVersionRequest
import app.model.FirmwareResponse

// Fetches the firmware in the calling scope, then hands the response to the callback on the main thread.
internal fun LeftMenuView.SessionScope.fetch(scope: CoroutineScope, request: DeviceVersionRequest, callback: (FirmwareResponse) -> Unit ) {
    // Runs synchronously on the caller's thread, because fetch is not suspend, so the response
    // exists before the launch.
    val response = ApiClient(deviceStore).getFirmware(request)
    // The callback may run after fetch returns, and never runs if scope is cancelled first.
    scope.launch(Dispatchers.Main) {
        callback( response )
    }
}
