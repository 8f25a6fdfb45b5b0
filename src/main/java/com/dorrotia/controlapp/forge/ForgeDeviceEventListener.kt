package com.dorrotia.controlapp.forge

import features.FeatureRequest
import features.FeatureState
import features.GainState
import features.ModeState
import kotlin.math.max
import model.ButtonConfig
import listener.EqualizerView2

/**
 * Copies headset property updates into the controller and asks it to refresh.
 */
class ForgeDeviceEventListener(private val device: EqualizerController) : EqualizerView2 {

    override fun onPropertyChanged(config: ButtonConfig?, value: Any?) {
        val value = value ?: return
        val config = config ?: return
        when (config) {
            ButtonConfig.GAIN -> {
                val gainState = value as? GainState ?: return
                // An all-zero gain leaves the part flags and connection status unchanged, but
                // pendingValue still becomes 0.
                if (gainState.left != 0 || gainState.right != 0) {
                    device.partEnabled[EqualizerController.EarPart.LEFT] = gainState.left != 0
                    device.partEnabled[EqualizerController.EarPart.RIGHT] = gainState.right != 0
                    device.partEnabled[EqualizerController.EarPart.BOX] =
                        gainState.left != 0 || gainState.right != 0
                    device.notifyListeners(EqualizerController.ControllerEvent.CONNECTION_STATUS_CHANGED)
                }
                // The louder side wins, e.g. left 3 and right 5 give 5. Like the mode and the
                // feature state, it is kept until the next refresh applies it.
                device.pendingValue = max(gainState.left.toInt(), gainState.right.toInt())
                refreshState()
            }
            ButtonConfig.MODE -> {
                val modeState = value as? ModeState ?: return
                device.cachedValue = modeState.value
                refreshState()
            }
            ButtonConfig.AC_FEATURE_STATE -> {
                val featureRequest = value as? FeatureRequest ?: return
                device.cachedFlag = featureRequest.state == FeatureState.ENABLED
                refreshState()
            }
            else -> {}
        }
    }

    override fun onRequestCompleted(id: Int) {
        // Only the request matching pendingCommand fires the callback. Pending state is cleared
        // first, so the callback can register a new one.
        if (device.pendingCommand != null && id == device.pendingCommand) {
            val callback = device.pendingCallback
            device.pendingCommand = null
            device.pendingCallback = null
            callback?.invoke()
        }
    }

    /**
     * An aborted request releases its callback the same way a completed one does.
     */
    override fun onRequestAborted(id: Int) {
        if (device.pendingCommand != null && id == device.pendingCommand) {
            val callback = device.pendingCallback
            device.pendingCommand = null
            device.pendingCallback = null
            callback?.invoke()
        }
    }

    private fun refreshState() {
        // No refresh is scheduled while the controller is deferred or applying.
        if (!device.deferred && !device.applying) {
            device.scheduleRefresh()
        }
    }
}
