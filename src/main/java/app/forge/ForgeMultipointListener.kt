/*
 * When MULTIPOINT_TYPE arrives with a TouchMode, sets the controller's pendingFlag to true if the
 * mode's value is 1 and to false otherwise. Other features, null values and errors leave the flag
 * as it is.
 */
package app.forge

import com.dorrotia.controlapp.forge.EqualizerController
import app.types.TouchMode
import listener.HandsetServiceListener
import feature.FeatureId

class ForgeMultipointListener(private val forge: EqualizerController) :
    HandsetServiceListener {

    override fun onFeatureError() {}

    override fun onFeatureValue(feature: FeatureId?, value: TouchMode?) {
        if (feature == FeatureId.MULTIPOINT_TYPE && value is TouchMode) {
            forge.pendingFlag = value.value == 1
        }
    }
}
