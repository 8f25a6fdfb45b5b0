/*
 * Saves the noise mode chosen in the activity's view, queues command 20, refreshes the controls
 * for that same code and syncs the effect config; it does nothing when no mode is chosen.
 */
package com.dorrotia.controlapp.forge

import android.content.Context
import androidx.core.content.edit

class ForgeNoiseModeApplier(
    private val activity: ForgeSoundEffectActivity
): () -> Unit {
    override operator fun invoke() {
        val mode = activity.soundNoiseModeView.mode ?: return
        activity.getSharedPreferences("data", Context.MODE_PRIVATE).edit {
            putInt("forge_sound_noise_mode", mode.value)
        }
        activity.device.run { queueCommand(20) }
        activity.updateControls(20)
        ForgeSoundEffectActivity.syncEffectConfig(activity)
    }
}
