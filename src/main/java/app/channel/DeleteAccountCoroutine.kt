/*
 * Sends an account deletion request to the "user_deletion" endpoint and answers the method channel
 * with a map of the success flag and an error message. The request finishes inside run before the
 * reply is posted to the main dispatcher.
 */
package app.channel

import io.flutter.plugin.common.MethodChannel
import app.devices.DeviceStore
import app.file.AppUtils
import app.model.AccountStatusResponse
import app.model.DeleteAccountRequest
import com.dorrotia.controlapp.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeleteAccountCoroutine(
    private val scope: CoroutineScope,
    private val plugin: DeviceChannelPlugin,
    private val request: DeleteAccountRequest,
    private val callback: MethodChannel.Result,
) {

    fun run() {

        val result = ApiClient(DeviceStore(plugin.app)).requestWithAuth(
            AccountStatusResponse::class.java, "user_deletion", request, false
        )

        // The error text is only resolved while an activity is attached
        val errorMessage = if (!result.isSuccess() && plugin.activity != null) {
            // The string resource is chosen from the failed result, so without an activity a
            // failure still reports errorMessage as null.
            plugin.activity!!.getString(AppUtils.getErrorMessageResId(result))
        } else {
            null
        }

        // Report back on the main thread
        scope.launch(Dispatchers.Main) {
            callback.success(
                mapOf(
                    "isSuccessful" to result.isSuccess(),
                    "errorMessage" to errorMessage,
                )
            )
        }
    }
}
