/*
 * Stores the application version on the controller and fires FIRMWARE_VERSION_CHANGED. All other
 * properties and all errors are ignored.
 */
package com.dorrotia.controlapp.forge

import model.ButtonAction
import model.QtilProperty
import listener.QtilListener

class ForgeVersionListener(private val device: EqualizerController) : QtilListener {

    override fun onInfo(info: QtilProperty, update: Any) {
        if (info == QtilProperty.APPLICATION_VERSION) {
            // A value that is not a String becomes null. The null is still stored and the event
            // still fires.
            val version = update as? String
            device.firmwareVersion = version?.replace("\"", "")
            device.notifyListeners(EqualizerController.ControllerEvent.FIRMWARE_VERSION_CHANGED)
        }
    }

    override fun onError(info: QtilProperty?, reason: ButtonAction?) {}
}
