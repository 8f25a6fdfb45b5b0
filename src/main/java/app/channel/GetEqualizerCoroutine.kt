/*
 * Looks up equalizer gains for a share code through "app_scan_share_code" and answers the method
 * channel from the main dispatcher. The reply is either the gains or an error string, so the
 * caller must tell them apart by type.
 */
package app.channel

import io.flutter.plugin.common.MethodChannel
import app.devices.DeviceStore
import app.file.AppUtils
import app.model.EqSettingsResponse
import app.model.EqShareRequest
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetEqualizerCoroutine(
    private val scope: CoroutineScope,
    private val client: DeviceStore,
    private val request: EqShareRequest,
    private val callback: MethodChannel.Result,
    private val plugin: DeviceChannelPlugin,
) {
    fun run() {
        val result = ApiClient(client).requestWithAuth(
            EqSettingsResponse::class.java, "app_scan_share_code", request, true
        )

        // Report back on the main thread
        scope.launch(Dispatchers.Main) {
            if (!result.isSuccess()) {
                // The application context is used here, so an error string is produced even with
                // no activity attached.
                callback.success(plugin.app.getString(AppUtils.getErrorMessageResId(result)))
            } else {
                val gains = result.getEqGains()

                // A successful response without gains gets the invalid share code message instead
                // of the generic error.
                if (gains == null) {
                    callback.success(plugin.app.getString(R.string.error_message_invalid_share_code))
                } else {
                    callback.success(gains)
                }
            }
        }
    }
}
