package app.forge

import android.view.View
import com.dorrotia.controlapp.forge.ForgeEqualizerActivity

class EqualizerButtonListener(private val activity: ForgeEqualizerActivity, private val mode: Int) : View.OnClickListener {
  override fun onClick(v: View) {
    when (mode) {
      MODE_BACK -> activity.finish()
      MODE_TAILOR_RESET -> {
        // Acts only while the revert button is fully visible; otherwise the click is ignored.
        if (activity.isFullyVisible(activity.tailorRevertButton)) {
          activity.equalizer.revertTailor(activity)
          activity.updateUi(activity.equalizer.currentTag(), sendToDevice = true)
        }
      }
      MODE_SHARE -> activity.showShareDialog(true)
      MODE_PRESET_SAVE -> {
        if (activity.isFullyVisible(activity.presetSaveButton)) {
          activity.saveEqualizer()
          activity.setEnabledAlpha(activity.presetSaveButton, false)
        }
      }
      else -> {
        // Any mode above 3 lands here: with a tailor result the UI switches to tag -1001,
        // otherwise a scan starts.
        if (activity.equalizer.hasTailorResult()) {
          activity.updateUi(-1001, true)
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
