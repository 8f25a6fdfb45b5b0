/*
 * Carries account, device and a left and right SlideTapConfig as an ApiRequest; arguments are
 * copied unchanged into private fields.
 */
package app.model

import com.dorrotia.controlapp.api.ApiRequest

class SlideTapSettingsRequest(email: String?, registerArea: String?, userDeviceName: String?, macAddress: String?, left: SlideTapConfig, right: SlideTapConfig) : ApiRequest() {
    private val email:String? = email
    private val registerArea:String? = registerArea
    private val userDeviceName:String? = userDeviceName
    private val macAddress:String? = macAddress
    private val left:SlideTapConfig = left
    private val right:SlideTapConfig = right

    /**
     * Three Int codes per side; unlike ClickConfig it has no click-twice, sidetone or multipoint
     * values.
     */
    class SlideTapConfig(clickThrice : Int, longPress : Int, slideUpDown : Int) {
        private val clickThrice: Int = clickThrice
        private val longPress: Int = longPress
        private val slideUpDown: Int = slideUpDown
    }
}
