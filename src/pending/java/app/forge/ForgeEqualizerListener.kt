package app.forge

import com.dorrotia.controlapp.forge.EqualizerController
import pa.EqualizerListener
import v9.EqualizerEvent

/**
 * Flushes gains on equalizer state or band changes.
 */
internal class ForgeEqualizerListener(private val forge: EqualizerController) :
    EqualizerListener {

    /**
     * Errors are ignored.
     */
    override fun onEqualizerError() {}

    override fun onEqualizerEvent(event: EqualizerEvent?) {
        // A null event or any other event type does nothing.
        if (event == EqualizerEvent.EQ_STATE || event == EqualizerEvent.BAND_CHANGE) {
            forge.flushGains()
        }
    }
}
