/*
 * Reacts to a drag on an equalizer slider. On a custom preset or a tailor setting, the new gain is
 * applied and the screen is redrawn with uploading set. On any other preset, the drag is cancelled
 * and a dialog offers the two custom presets. The listener also registers itself as that dialog's
 * cancelListener, and its execute redraws every slider from the equalizer's current gains.
 */
package app.forge

import android.view.MotionEvent
import app.listeners2.BandGainAltTask
import app.listeners2.BandGainTask
import com.dorrotia.controlapp.forge.ForgeEqualizerActivity
import com.dorrotia.controlapp.ui.EqualizerView
import dialog.BaseDialog
import ui.dialogs.SelectCustomPresetDialog

class EqualizerTouchListener(private val activity: ForgeEqualizerActivity) : EqualizerView.OnChangeListener, BaseDialog.BandTask {

  // 이퀄라이저 바를 터치했을 때
  override fun onChanged(band: Int, gain: Int) {
    // Only presets that are neither custom nor tailor get past this return and reach the dialog
    // below.
    if (activity.equalizer.isCustomPreset() || activity.equalizer.isTailorId) {
      activity.equalizer.setGain(activity, band, gain.toDouble())
      ForgeEqualizerActivity.updateUi(activity, activity.equalizer.presetIndex, uploading = true)
      return
    }

    val equalizerView: EqualizerView = activity.equalizerView
    val count = equalizerView.sliders.size
    // Each slider gets a synthetic ACTION_CANCEL event, so it stops tracking the finger while the
    // dialog is shown.
    for (index in 0 until count) {
      equalizerView.sliders[index].onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0))
    }

    val dialog = SelectCustomPresetDialog()
    dialog.cancelListener = this
    dialog.presets = activity

    // 첫 번째 커스텀 프리셋
    dialog.preset1Name = activity.equalizer.getCustomName(activity, 0)
    dialog.renameCallback1 = EqualizerPresetSelectCallback(activity, activity, 1)

    // 두 번째 커스텀 프리셋
    dialog.preset2Name = activity.equalizer.getCustomName(activity, 1)
    dialog.renameCallback2 = EqualizerPresetNameCallback(activity, activity, 2)

    dialog.selectCallback1 = BandGainTask(activity, band, gain, 1)
    dialog.selectCallback2 = BandGainAltTask(activity, band, gain, 1)
    dialog.show(activity.supportFragmentManager, "SelectCustomPresetDialog")
  }

  /**
   * Walks every index of currentGains and sets the matching band in the view, so the view again
   * shows the stored gains and drops an unsaved drag.
   */
  override fun execute() {
    // 현재 게인값을 이퀄라이저 뷰에 반영
    val presetTable = activity.equalizer.currentGains
    for (i in presetTable.indices) {
      activity.equalizerView.setBandValue(i, presetTable[i].toInt())
    }
  }
}
