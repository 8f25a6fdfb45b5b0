/*
 * Request body with account email, device name and MAC address plus run_in_file and
 * run_in_play_time; all five are nullable Strings, so the play time travels as text, not a number.
 */
package app.model

import com.dorrotia.controlapp.api.ApiRequest

class RunInSettingsRequest(email: String?,
                           userDeviceName: String?,
                           macAddress: String?,
                           run_in_file: String?,
                           run_in_play_time: String?
) : ApiRequest() {
    private val email:String? = email
    private val userDeviceName:String? = userDeviceName
    private val macAddress:String? = macAddress
    private val run_in_file:String? = run_in_file
    private  val run_in_play_time:String? = run_in_play_time

}
