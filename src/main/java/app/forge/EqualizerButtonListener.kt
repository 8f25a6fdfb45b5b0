/*
 * Handles the back, tailor reset, share, preset save and scan buttons of the equalizer screen,
 * with each listener bound to one mode. Tailor reset and preset save run only when their button is
 * fully visible. Back, share and any mode outside 0 to 3 run at once.
 */
package app.forge

import android.view.View
import com.dorrotia.controlapp.forge.ForgeEqualizerActivity

class EqualizerButtonListener(private val activity: ForgeEqualizerActivity, private val mode: Int) : View.OnClickListener {
  override fun onClick(v: View) {
    when (mode) {
      MODE_BACK -> activity.finish()
      MODE_TAILOR_RESET -> {
        if (activity.isFullyVisible(activity.tailorRevertButton)) {
          activity.equalizer.resetTailorGains(activity)
          ForgeEqualizerActivity.updateUi(activity, activity.equalizer.presetIndex, uploading = true)
        }
      }
      MODE_SHARE -> activity.showShareDialog(true)
      MODE_PRESET_SAVE -> {
        if (activity.isFullyVisible(activity.presetSaveButton)) {
          activity.uploadSoundConfig()
          activity.setEnabledAlpha(activity.presetSaveButton, false)
        }
      }
      else -> {
        if (activity.equalizer.hasTailorId) {
          // When a tailor id is already stored, the screen is redrawn at index -1001 instead of
          // rescanning. A new scan starts only when there is no tailor id.
          ForgeEqualizerActivity.updateUi(activity, -1001, true)
        } else {
          activity.startScan()
        }
      }
    }
  }

  companion object {
    const val MODE_BACK = 0
    const val MODE_TAILOR_RESET = 1
    const val MODE_SHARE = 2
    const val MODE_PRESET_SAVE = 3
  }
}
