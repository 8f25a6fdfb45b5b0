package app.forge

import app.devices.DeviceStore
import app.model.AmbientSoundUpdateRequest
import app.model.StatusDataResponse
import com.dorrotia.controlapp.api.ApiClient
import com.dorrotia.controlapp.forge.ForgeSoundEffectActivity

class SaveEffectConfigCoroutine(
    private val activity: ForgeSoundEffectActivity,
    private val effectConfig: AmbientSoundUpdateRequest,
) {
    fun run() {
        ApiClient(DeviceStore(activity)).requestWithAuth(
            StatusDataResponse::class.java,
            "app_control_surround_sound",
            effectConfig,
            true,
        )
    }
}
