/*
 * Fetches firmware information and delivers it to onResult on the main dispatcher.
 */
package com.dorrotia.controlapp.forge

import com.dorrotia.controlapp.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.model.DeviceVersionRequest
import app.model.FirmwareResponse

class ForgeFirmwareCallCoroutine(
    private val activity: ForgeHomeActivity.ActivityScope,
    private val request: DeviceVersionRequest,
    private val onResult: (FirmwareResponse) -> Unit
) {
    fun run(scope: CoroutineScope) {
        // getFirmware runs on the thread that calls run and blocks it until it returns. Only the
        // callback is moved to Main.
        val response = ApiClient(activity.deviceClient).getFirmware(request)
        scope.launch(Dispatchers.Main) {
            ForgeFirmwareResultCoroutine(onResult, response).run()
        }
    }
}
