/*
 * Switches the leakthrough booster on or off. The choice is saved in the private "data"
 * preferences, and the current ANC level is remapped through the upper or lower level table. The
 * remapped level is then queued as a device command, and the controls are refreshed.
 */
package app.forge

import android.widget.CompoundButton
import com.dorrotia.controlapp.forge.EqualizerController
import com.dorrotia.controlapp.forge.ForgeSoundEffectActivity

class LeakthroughSwitchListener(private val activity: ForgeSoundEffectActivity) : CompoundButton.OnCheckedChangeListener {

  override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
    val controller = activity.device
    val prefs = controller.appContext.getSharedPreferences("data", 0)
    prefs.edit().putBoolean("forge_leakthrough_booster", isChecked).apply()

    val table = if (isChecked) EqualizerController.UPPER_LEVEL_TABLE else EqualizerController.LOWER_LEVEL_TABLE
    val currentAnc = controller.ancLevel
    // The current level is used as an index into the table, so it must lie within the table's
    // bounds. A null level stays null, and then nothing is queued.
    val mappedAnc = if (currentAnc != null) table[currentAnc.toInt()] else null
    controller.setAncLevel(mappedAnc)

    // The level is read back after setAncLevel, so the queued command carries whatever value the
    // controller stored.
    val anc = controller.ancLevel
    if (anc != null) {
      controller.queueCommand(anc.toInt())
    }

    activity.updateControls(null)
  }
}
