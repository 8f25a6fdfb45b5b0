/*
 * Tracks scrolling on the countdown's number pickers. While a picker scrolls, one activity flag is
 * false; once the scroll settles to idle, the flag becomes true and the countdown is saved. Mode 0
 * drives controlsVisible and any other mode drives resumeEnabled, matching the flag
 * CountdownValueChangeListener checks for the same number.
 */
package app.forge

import android.widget.NumberPicker
import com.dorrotia.controlapp.forge.ForgeCountdownActivity

class CountdownScrollListener(private val activity: ForgeCountdownActivity,
                              private val mode: Int)
    : NumberPicker.OnScrollListener {

    override fun onScrollStateChange(view: NumberPicker?, scrollState: Int) {
        // Touch scrolling and flinging both count as unfinished; only the idle state is finished.
        val finished = scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE
        when (mode) {
            0 -> {
                activity.controlsVisible = finished
                if (finished) {
                    activity.saveCountdown()
                }
            }
            else -> {
                activity.resumeEnabled = finished
                if (finished) {
                    activity.saveCountdown()
                }
            }
        }
    }

}
