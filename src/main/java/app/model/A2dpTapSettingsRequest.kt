/*
 * Bundles account, device and per-side A2dpTapConfig values into an ApiRequest; each constructor
 * argument is copied unchanged into a private field of the same name.
 */
package app.model

import com.dorrotia.controlapp.api.ApiRequest

class A2dpTapSettingsRequest(email: String?, registerArea: String?, userDeviceName: String?, macAddress: String?, left: A2dpTapConfig, right: A2dpTapConfig) : ApiRequest() {
    private val email:String? = email
    private val registerArea:String? = registerArea
    private val userDeviceName:String? = userDeviceName
    private val macAddress:String? = macAddress
    private val left:A2dpTapConfig = left
    private val right:A2dpTapConfig = right

    /**
     * Four Int gesture codes for one side; any Int is accepted, since nothing here checks a range.
     */
    class A2dpTapConfig(a2dpSingleTap : Int, a2dpDoubleTap : Int, a2dpTripleTap : Int, a2dpLongHold : Int) {
        private val a2dpSingleTap: Int = a2dpSingleTap
        private val a2dpDoubleTap: Int = a2dpDoubleTap
        private val a2dpTripleTap: Int = a2dpTripleTap
        private val a2dpLongHold: Int = a2dpLongHold
    }
}
