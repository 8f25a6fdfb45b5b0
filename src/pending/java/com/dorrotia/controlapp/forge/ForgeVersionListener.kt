package com.dorrotia.controlapp.forge

import protocol.ButtonAction
import protocol.QtilProperty
import subscribers.QtilListener

class ForgeVersionListener(private val device: EqualizerController) : QtilListener {

    override fun onApplicationVersion(info: QtilProperty, update: Any) {
        if (info == QtilProperty.APPLICATION_VERSION) {
            val version = update as? String
            // Quote characters are removed; an update that is not a String stores null but still
            // notifies.
            device.firmwareVersion = version?.replace("\"", "")
            device.notifyListeners(EqualizerController.ControllerEvent.FIRMWARE_VERSION_CHANGED)
        }
    }

    override fun onOtherEvent(info: QtilProperty?, reason: ButtonAction?) {}
}
