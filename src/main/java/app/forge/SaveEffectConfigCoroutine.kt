/*
 * Posts an effect configuration under the key app_control_surround_sound through an ApiClient with
 * authentication, expecting a StatusDataResponse. run returns nothing, so the caller gets no
 * result from it.
 */
package app.forge

import android.content.Context
import app.devices.DeviceStore
import app.model.AmbientSoundUpdateRequest
import app.model.StatusDataResponse
import com.dorrotia.controlapp.api.ApiClient

class SaveEffectConfigCoroutine(
    private val context: Context,
    private val effectConfig: AmbientSoundUpdateRequest,
) {
    fun run() {
        ApiClient(DeviceStore(context)).requestWithAuth(
            StatusDataResponse::class.java,
            "app_control_surround_sound",
            effectConfig,
            true,
        )
    }
}
