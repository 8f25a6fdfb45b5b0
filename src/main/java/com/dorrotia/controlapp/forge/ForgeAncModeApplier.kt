/*
 * Applies the leak-through mode chosen in the activity's view, and the path depends on whether the
 * activity reports a high level. When it does, the mode is saved and the high view's leak-through
 * value is queued to the device. When it doesn't, the value is checked as an AncMode, saved,
 * stored on the device with its level, and sent only if it changed. Every call that gets past the
 * mode check ends by syncing the effect config.
 */
package com.dorrotia.controlapp.forge

import android.content.Context
import androidx.core.content.edit
import app.forge.ForgeResetAction

class ForgeAncModeApplier(
    private val activity: ForgeSoundEffectActivity
) : () -> Unit {
    override operator fun invoke() {
        // A null mode returns before the config sync at the end, so nothing is saved, sent or
        // synced.
        val mode = activity.soundLeakthroughView.mode ?: return
        when (activity.highLevel) {
            true -> {
                // If the high view has no leak-through value, nothing is saved or queued and the
                // controls are not refreshed, but the config sync below still runs.
                activity.soundControlHighView.leakthroughValue?.let {
                    activity.getSharedPreferences("data", Context.MODE_PRIVATE).edit {
                        putInt("forge_anc_mode", mode.value)
                    }
                    activity.device.queueCommand(it)
                    activity.updateControls(null)
                }
            }
            false -> {
                val device = activity.device
                val value = mode.value
                // An unknown value makes fromValue yield null, which skips saving and sending but
                // still refreshes the controls.
                EqualizerController.AncMode.fromValue(value)?.let { ancMode ->
                    device.appContext.getSharedPreferences("data", Context.MODE_PRIVATE).edit {
                        putInt("forge_anc_mode", ancMode.value)
                    }
                    // This is read before the assignment below, so the change check compares the
                    // old mode with the new one; for example, 1 to 2 is sent and 2 to 2 is not.
                    val previous = device.ancModeValue
                    device.ancModeValue = value
                    device.setAncLevel(device.getLevelIndex())
                    // Only send the mode to the device when it actually changed.
                    if (previous != value) {
                        device.applying = true
                        device.sendMode(value, ForgeResetAction(device))
                    }
                }
                activity.updateControls(null)
            }
            // With no high-level state, nothing is applied and only the config sync runs.
            null -> {

            }
        }
        ForgeSoundEffectActivity.syncEffectConfig(activity)
    }
}
