/*
 * Calls flushGains on the controller only for EQ_STATE or BAND_CHANGE events. Other events, null
 * events and errors are ignored.
 */
package app.forge

import com.dorrotia.controlapp.forge.EqualizerController
import listener.MusicProcessingListener
import model.MusicProcessingParam

class ForgeEqualizerListener(private val forge: EqualizerController) :
    MusicProcessingListener {

    override fun onError() {}

    override fun onParamChanged(event: MusicProcessingParam?) {
        if (event == MusicProcessingParam.EQ_STATE || event == MusicProcessingParam.BAND_CHANGE) {
            forge.flushGains()
        }
    }
}
