package app.forge

import com.dorrotia.controlapp.forge.EqualizerController
import ga.TouchMode
import pa.FeatureListener
import v9.FeatureId

/**
 * Tracks the multipoint setting in forge.pendingFlag.
 */
internal class ForgeMultipointListener(private val forge: EqualizerController) :
    FeatureListener {

    override fun onFeatureError() {}

    override fun onFeatureValue(feature: FeatureId?, value: TouchMode?) {
        // The type check also rejects null values; other features are ignored.
        if (feature == FeatureId.MULTIPOINT_TYPE && value is TouchMode) {
            // Only a raw value of 1 sets the flag; any other value clears it.
            forge.pendingFlag = value.value == 1
        }
    }
}
