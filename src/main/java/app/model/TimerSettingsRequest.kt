/*
 * Request body keyed by email, device name and MAC address, with time_code_setting,
 * time_code_status and timer_status; all six are nullable Strings stored exactly as passed, so any
 * status encoding is up to the caller.
 */
package app.model

import com.dorrotia.controlapp.api.ApiRequest

class TimerSettingsRequest(email: String?,
                           userDeviceName: String?,
                           macAddress: String?,
                           time_code_setting: String?,
                           time_code_status: String?,
                           timer_status: String?
) : ApiRequest() {
    private val email:String? = email
    private val userDeviceName:String? = userDeviceName
    private val macAddress:String? = macAddress
    private val time_code_setting:String? = time_code_setting
    private  val time_code_status:String? = time_code_status
    private val timer_status:String? = timer_status
}
