/*
 * Applies the text from a preset dialog by storing it as custom name 0, then setting the
 * dropdown's selected tag again to its current value; both mode branches run these same two steps.
 */
package app.forge

import com.dorrotia.controlapp.forge.ForgeEqualizerActivity
import dialog.BaseDialog

class EqualizerPresetSelectCallback(
  val activity: ForgeEqualizerActivity,
  val context: ForgeEqualizerActivity,
  val mode: Int) : BaseDialog.DialogTextResultListener {
  override fun onTextResult(name: String?) {
    when(mode) {
      0 -> {
        // A null name throws NullPointerException at name!!.
        activity.equalizer.setCustomName(0, context, name!!)
        activity.presetDropdownButton.setSelectedTag(activity.presetDropdownButton.getSelectedTag())
      }
      else -> {
        activity.equalizer.setCustomName(0, context, name!!)
        activity.presetDropdownButton.setSelectedTag(activity.presetDropdownButton.getSelectedTag())
      }
    }
  }
}
