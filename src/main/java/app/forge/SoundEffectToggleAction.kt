/*
 * Toggles noise control on the activity's device: it applies the ANC mode when the low view
 * reports noise control off and disables ANC otherwise, then refreshes the controls and syncs the
 * effect config.
 */
package app.forge

import com.dorrotia.controlapp.forge.ForgeSoundEffectActivity

class SoundEffectToggleAction(val activity: ForgeSoundEffectActivity) : () -> Unit {
  override fun invoke(): Unit {
    val device = activity.device
    if (!activity.soundControlLowView.noiseControlOn) {
      device.applyAncMode()
    } else {
      device.disableAnc()
    }
    activity.updateControls(null)
    ForgeSoundEffectActivity.syncEffectConfig(activity)
  }
}
