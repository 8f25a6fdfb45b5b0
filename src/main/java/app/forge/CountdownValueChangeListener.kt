/*
 * Saves the countdown on a picker value change only while the matching scroll flag is true. Values
 * passed during a scroll are therefore not saved one by one, and the idle callback saves the final
 * value instead. Action 0 checks controlsVisible; other values check resumeEnabled.
 */
package app.forge

import android.widget.NumberPicker
import com.dorrotia.controlapp.forge.ForgeCountdownActivity

class CountdownValueChangeListener(private val activity: ForgeCountdownActivity,
                                   private val action: Int)
    : NumberPicker.OnValueChangeListener {

    override fun onValueChange(
        picker: NumberPicker?,
        oldVal: Int,
        newVal: Int
    ) {
        when (action) {
            0 -> {
                if (activity.controlsVisible) {
                    activity.saveCountdown()
                }
            }
            else -> {
                if (activity.resumeEnabled) {
                    activity.saveCountdown()
                }
            }
        }
    }
}
