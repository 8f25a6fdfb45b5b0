/*
 * Handles pushed property data in the same way as the button listener. A battery-level or
 * timer-status payload of at least three bytes replaces the matching controller array and fires
 * its event. Anything else is dropped, as are update and error callbacks.
 */
package com.dorrotia.controlapp.forge

import model.ButtonAction
import protocol.ForgeProperty
import subscribers.QtilDataListener

class ForgeDataListener(private val device: EqualizerController) : QtilDataListener {

    /**
     * Updates and errors are ignored, so only onData changes controller state.
     */
    override fun onUpdate(info: ForgeProperty, update: Any) {}
    override fun onError(info: ForgeProperty, reason: ButtonAction) {}

    override fun onData(info: ForgeProperty, data: ByteArray) {
        when {
            info == ForgeProperty.FORGE_BATTERY_LEVELS_CHANGED && data.size >= 3 -> {
                device.partLevelBytes = data
                device.notifyListeners(EqualizerController.ControllerEvent.BATTERY_LEVELS_CHANGED)
            }
            info == ForgeProperty.FORGE_TIMER_STATUS_CHANGED && data.size >= 3 -> {
                device.statusBytes = data
                device.notifyListeners(EqualizerController.ControllerEvent.TIMER_STATUS_CHANGED)
            }
        }
    }
}
