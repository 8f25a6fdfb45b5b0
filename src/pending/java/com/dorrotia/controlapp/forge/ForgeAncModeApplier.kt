package com.dorrotia.controlapp.forge

import android.content.Context
import androidx.core.content.edit
import app.commands.AncModeCallback

class ForgeAncModeApplier(
    private val activity: ForgeSoundEffectActivity
) : () -> Unit {
    override operator fun invoke() {
        // Without a selected mode the method returns before refreshing.
        val mode = activity.soundLeakthroughView.mode ?: return
        // leakthroughSelected is nullable; null only refreshes the effects.
        when (activity.leakthroughSelected) {
            true -> {
                // Without a leakthrough value nothing is saved or sent.
                activity.soundControlHighView.leakthroughValue?.let {
                    activity.getSharedPreferences("data", Context.MODE_PRIVATE).edit {
                        putInt("forge_anc_mode", mode.value)
                    }
                    activity.device.queueCommand(it)
                    activity.setLevel(null)
                }
            }
            false -> {
                val device = activity.device
                val value = mode.value
                // Values with no matching Mode are skipped, but the level is still cleared.
                EqualizerController.Mode.fromValue(value)?.let { ancMode ->
                    device.context.getSharedPreferences("data", Context.MODE_PRIVATE).edit {
                        putInt("forge_anc_mode", ancMode.value)
                    }
                    val previous = device.ancMode
                    // The state is stored and notified even when the mode is unchanged.
                    device.ancMode = value
                    device.notifyState(device.currentState())
                    // Only send the mode to the device when it actually changed.
                    if (previous != value) {
                        device.ancModeChanging = true
                        device.sendAncMode(value, AncModeCallback(device))
                    }
                }
                activity.setLevel(null)
            }
            null -> {

            }
        }
        activity.refreshSoundEffects()
    }
}
