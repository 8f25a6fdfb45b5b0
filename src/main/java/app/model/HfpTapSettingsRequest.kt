/*
 * Carries account, device and a left and right HfpTapConfig as an ApiRequest; the constructor
 * copies each argument unchanged into a private field.
 */
package app.model

import com.dorrotia.controlapp.api.ApiRequest

class HfpTapSettingsRequest(email: String?, registerArea: String?, userDeviceName: String?, macAddress: String?, left: HfpTapConfig, right: HfpTapConfig) : ApiRequest() {
    private val email:String? = email
    private val registerArea:String? = registerArea
    private val userDeviceName:String? = userDeviceName
    private val macAddress:String? = macAddress
    private val left:HfpTapConfig = left
    private val right:HfpTapConfig = right

    /**
     * Four Int gesture codes for one side, stored as passed with no range check.
     */
    class HfpTapConfig(hfpSingleTap : Int, hfpDoubleTap : Int, hfpTripleTap : Int, hfpLongHold : Int) {
        private val hfpSingleTap: Int = hfpSingleTap
        private val hfpDoubleTap: Int = hfpDoubleTap
        private val hfpTripleTap: Int = hfpTripleTap
        private val hfpLongHold: Int = hfpLongHold
    }
}
