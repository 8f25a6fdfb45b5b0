/*
 * Dispatches clicks on the equalizer screen's QR, preset and tailor buttons to actions on a
 * ForgeEqualizerActivity, with one listener instance per button chosen by mode. Every branch
 * except the QR scan first checks that its button is fully visible, so a click on a hidden or
 * partly shown button does nothing. Preset reset and tailor save change or send equalizer state:
 * reset redraws with uploading set, and save uploads the sound config and then dims the save
 * button.
 */
package app.forge

import android.content.Intent
import android.view.View
import app.model2.Equalizer2
import com.dorrotia.controlapp.forge.ForgeEqualizerActivity
import com.dorrotia.controlapp.forge.ForgeEqualizerQRScanActivity
import ui.dialogs.RennorioRedoDialog
import ui.dialogs.RenameCustomPresetDialog

class EqualizerActionListener(private val activity: ForgeEqualizerActivity, private val mode: Int) : View.OnClickListener {
  override fun onClick(v: View) {
    when (mode) {
      MODE_QR_SCAN -> {
        val intent = Intent(activity, ForgeEqualizerQRScanActivity::class.java)
        // The scan screen is started through the activity's saveLauncher, so its result goes to
        // whatever callback that launcher was registered with, not to this listener.
        activity.saveLauncher.launch(intent)
      }
      MODE_PRESET_RENAME -> {
        if (activity.isFullyVisible(activity.presetRenameButton)) {
          val dialog = RenameCustomPresetDialog()
          // The dialog opens pre-filled with the name of the custom preset currently selected.
          dialog.presetName = activity.equalizer.getCurrentCustomName(activity)
          dialog.renameCallback = EqualizerPresetNameCallback(activity, activity, 0)
          dialog.show(activity.supportFragmentManager, "RenameCustomPresetDialog")
        }
      }
      MODE_PRESET_RESET -> {
        if (activity.isFullyVisible(activity.presetRevertButton)) {
          // Reset always applies the first entry of presetGains, whatever preset is selected, and
          // then redraws the current preset index with uploading set.
          activity.equalizer.applyGains(activity, Equalizer2.presetGains[0])
          ForgeEqualizerActivity.updateUi(activity, activity.equalizer.presetIndex, uploading = true)
        }
      }
      MODE_TAILOR_SAVE -> {
        if (activity.isFullyVisible(activity.tailorSaveButton)) {
          activity.uploadSoundConfig()
          activity.setEnabledAlpha(activity.tailorSaveButton, false)
        }
      }
      else -> {
        // Any other mode, including values above 3, opens the rennorio redo dialog; running its
        // listener starts a new scan.
        if (activity.isFullyVisible(activity.tailorRedoButton)) {
          val dialog = RennorioRedoDialog()
          dialog.resultListener = EqualizerResultListener(activity)
          dialog.show(activity.supportFragmentManager, "RennorioRedoDialog")
        }
      }
    }
  }

  /**
   * Modes 0 to 3 pick a branch. The constructor does not check the value, so a negative mode also
   * reaches the redo dialog branch.
   */
  companion object {
    const val MODE_TAILOR_SAVE = 0
    const val MODE_QR_SCAN = 1
    const val MODE_PRESET_RENAME = 2
    const val MODE_PRESET_RESET = 3
  }
}
