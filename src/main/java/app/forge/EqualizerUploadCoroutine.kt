/*
 * Sends sound settings through ApiClient's getSoundSetting and clears the stored sound config only
 * when the response succeeds.
 */
package app.forge

import app.devices.DeviceStore
import app.model.DeviceSettingsRequest
import com.dorrotia.controlapp.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun equalizerUploadCoroutine(coroutine: CoroutineScope,
                             device: DeviceStore,
                             config: DeviceSettingsRequest) {
    // The request runs on the calling thread, and only the clear step is launched on Main; a
    // failed response leaves the stored config as it was.
    val apiClient = ApiClient(device)
        .getSoundSetting(config)
    if (apiClient.isSuccess()) {
        coroutine.launch(Dispatchers.Main) {
            device.clearSoundConfig()
        }
    }
}
