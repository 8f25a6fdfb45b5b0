/*
 * Same five nullable String fields as AmbientSoundRequest, stored unchanged, plus a nested
 * EqualizerPreset enum that pairs each constant with a mode string.
 */
package app.model

import com.dorrotia.controlapp.api.ApiRequest

class AmbientSoundUpdateRequest(email: String?,
                          macAddress: String?,
                          userDeviceName: String?,
                          ambient_sound_mode: String?,
                          ambient_sound_gain: String?,
) : ApiRequest() {

    /**
     * Each constant carries a string in value; ambient_sound_mode is a plain String, so nothing
     * here ties it to these constants.
     */
    enum class EqualizerPreset(val value: String) {
        BALANCED("HT_balance"),
        VOCAL("HT_Vocal"),
        EXERCISE("HT_Outdoor"),
        ANC("ANC"),
        COMFORT("ANC_Comfort"),
        TRAFFIC("ANC_Traffic"),
        PNC("PNC")

    }

    private val email:String? = email
    private val macAddress:String? = macAddress
    private val userDeviceName:String? = userDeviceName
    private val ambient_sound_mode:String? = ambient_sound_mode
    private val ambient_sound_gain: String? = ambient_sound_gain
}
