/*
 * Carries account, device and a left and right ClickConfig as an ApiRequest; each argument is
 * copied unchanged into a private field.
 */
package app.model

import com.dorrotia.controlapp.api.ApiRequest

class ClickSettingsRequest(email: String?, registerArea: String?, userDeviceName: String?, macAddress: String?, left: ClickConfig, right: ClickConfig) : ApiRequest() {
    private val email:String? = email
    private val registerArea:String? = registerArea
    private val userDeviceName:String? = userDeviceName
    private val macAddress:String? = macAddress
    private val left:ClickConfig = left
    private val right:ClickConfig = right

    /**
     * Three gesture codes as Ints plus sidetone and multipoint flags for one side; no range is
     * checked on the codes.
     */
    class ClickConfig(clickTwice : Int, clickThrice : Int, longPress : Int, sidetone : Boolean, multipoint : Boolean) {
        private val clickTwice: Int = clickTwice
        private val clickThrice: Int = clickThrice
        private val longPress: Int = longPress
        private val sidetone: Boolean = sidetone
        private val multipoint: Boolean = multipoint
    }
}
