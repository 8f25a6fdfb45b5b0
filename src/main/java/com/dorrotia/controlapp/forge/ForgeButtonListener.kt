/*
 * Copies device-info payloads into the EqualizerController. Each recognised info type with enough
 * bytes replaces one byte-array field on the controller and then fires the matching controller
 * event. A payload of any other type, or one that is too short, changes nothing and fires nothing.
 * Listeners read the stored array when the event arrives, so each assignment comes before its
 * notification.
 */
package com.dorrotia.controlapp.forge

import deviceinfo.ButtonListener
import deviceinfo.DeviceInfoType
import model.ButtonAction

class ForgeButtonListener(private val device: EqualizerController) : ButtonListener {

    override fun onDataReceived(info: DeviceInfoType, data: ByteArray) {
        // The when has no subject, so the first true branch runs. All branches test different info
        // types, so at most one of them runs.
        when {
            // A button config shorter than six bytes leaves fwBytes as it was and sends no event.
            info == DeviceInfoType.BUTTON_CONFIG && data.size >= 6 -> {
                device.fwBytes = data
                device.notifyListeners(EqualizerController.ControllerEvent.BUTTON_CONFIG_CHANGED)
            }
            info == DeviceInfoType.MODEL && data.isNotEmpty() -> {
                device.modeTable = data
                device.notifyListeners(EqualizerController.ControllerEvent.MODEL_CHANGED)
            }
            // At least three bytes, because ForgeCountdownHolder reads statusBytes[0] through
            // statusBytes[2].
            info == DeviceInfoType.TIMER_STATUS && data.size >= 3 -> {
                device.statusBytes = data
                device.notifyListeners(EqualizerController.ControllerEvent.TIMER_STATUS_CHANGED)
            }
            // Battery levels need at least three bytes. A two-byte payload falls through silently.
            info == DeviceInfoType.BATTERY_LEVELS && data.size >= 3 -> {
                device.partLevelBytes = data
                device.notifyListeners(EqualizerController.ControllerEvent.BATTERY_LEVELS_CHANGED)
            }
            info == DeviceInfoType.EAR_DETECTION_ON_OFF && data.isNotEmpty() -> {
                // Ear detection state is kept in optionBytes and side tone in settingsBytes.
                device.optionBytes = data
                device.notifyListeners(EqualizerController.ControllerEvent.EAR_DETECTION_ON_OFF_CHANGED)
            }
            info == DeviceInfoType.SIDE_TONE_ON_OFF && data.isNotEmpty() -> {
                device.settingsBytes = data
                device.notifyListeners(EqualizerController.ControllerEvent.SIDETONE_ON_OFF_CHANGED)
            }
        }
    }

    /**
     * Failures are ignored: no field changes and no listener is notified.
     */
    override fun onFailure(reason: ButtonAction) {}
}
