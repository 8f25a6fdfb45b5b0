/*
 * Handles clicks on the sidetone and multipoint switches of the settings screen. Mode 0 sends the
 * sidetone state as a single byte, and any other mode sends a multipoint command that chooses
 * multi-point or single-point. Both branches record the new state on the device before sending.
 * Each branch does nothing while the activity's matching suppress flag is set.
 */
package app.forge

import android.view.View
import app.cmd.MultipointCommand
import feature.FeatureId
import app.switches.SidetoneCommand
import app.types.TouchMode
import com.dorrotia.controlapp.forge.ForgeSettingsActivity

class SettingsSwitchListener(private val activity: ForgeSettingsActivity, private val mode: Int) : View.OnClickListener {
  override fun onClick(v: View) {
    when (mode) {
      MODE_SIDETONE -> {
        if (!activity.suppressSidetoneListener) {
          val isChecked = if (activity.sidetoneSwitch.isChecked) 1 else 0
          val device = activity.device
          // The byte is 1 when checked and 0 when unchecked, and the same array is stored in
          // settingsBytes and sent.
          val state = byteArrayOf(isChecked.toByte())
          device.settingsBytes = state
          device.sendRequest(SidetoneCommand(device.connection, state))
        }
      }
      else -> {
        if (!activity.suppressMultipointListener) {
          val checked = activity.multipointSwitch.isChecked
          // pendingFlag holds the requested multipoint state and is set before the request is
          // sent.
          activity.device.pendingFlag = checked
          activity.device.sendRequest(MultipointCommand(
            FeatureId.MULTIPOINT_TYPE,
            1,
            if (checked) TouchMode.MULTI_POINT else TouchMode.SINGLE_POINT,
          ))
        }
      }
    }
  }

  companion object {
    const val MODE_SIDETONE = 0
  }
}
