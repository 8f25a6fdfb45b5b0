/*
 * When the controller's connectionState is 2 and the reported state is anything but CONNECTED,
 * calls registerPublications and then setState(0). Any other combination and any connection error
 * change nothing.
 */
package app.forge

import com.dorrotia.controlapp.forge.EqualizerController
import listener.QtilStateListener
import device.ConnectionState
import device.QtilConnectionState
import device.QtilDevice

class ForgeLinkListener(private val forge: EqualizerController) :
    QtilStateListener {

    override fun onConnectionError(device: QtilDevice?, connectionState: QtilConnectionState?) {}

    override fun onConnectionStateChanged(link: QtilDevice, state: ConnectionState) {
        if (forge.connectionState == 2 && state != ConnectionState.CONNECTED) {
            forge.registerPublications()
            forge.setState(0)
        }
    }
}
