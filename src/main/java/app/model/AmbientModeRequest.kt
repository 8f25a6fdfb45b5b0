/*
 * Request body for an ambient sound mode and gain, keyed by account email, device name and MAC
 * address; all five values are nullable Strings stored as given.
 */
package app.model

import com.dorrotia.controlapp.api.ApiRequest

class AmbientModeRequest(email: String?,
                         macAddress: String?,
                         userDeviceName: String?,
                         ambient_sound_mode: String?,
                         ambient_sound_gain: String?
) : ApiRequest() {

    private val email:String? = email
    private val macAddress:String? = macAddress
    private val userDeviceName:String? = userDeviceName
    private val ambient_sound_mode:String? = ambient_sound_mode
    private val ambient_sound_gain: String? = ambient_sound_gain
}
