/*
 * Applies the text from a preset-name dialog: mode 0 renames the current custom preset, any other
 * mode sets custom name slot 1, and then the dropdown's selected tag is set again to its current
 * value.
 */
package app.forge

import com.dorrotia.controlapp.forge.ForgeEqualizerActivity
import dialog.BaseDialog

class EqualizerPresetNameCallback(
    val activity: ForgeEqualizerActivity,
    val context: ForgeEqualizerActivity,
    val mode: Int) : BaseDialog.DialogTextResultListener {
  override fun onTextResult(name: String?) {
    when(mode) {
      // A null name throws NullPointerException here, and an empty name in mode 0 skips both
      // steps.
      0 -> if (name!!.isNotEmpty()) {
        activity.equalizer.renameCurrentCustom(context, name)
        activity.presetDropdownButton.setSelectedTag(activity.presetDropdownButton.getSelectedTag())
      }
      else -> {
        activity.equalizer.setCustomName(1, context, name!!)
        activity.presetDropdownButton.setSelectedTag(activity.presetDropdownButton.getSelectedTag())
      }
    }
  }
}
