/*
 * Handles clicks on the countdown screen, with action choosing what happens: 1 stops or resets the
 * countdown and reports "reset", 0 finishes the activity, and any other value opens the settings
 * activity.
 */
package app.forge

import android.content.Intent
import android.view.View
import com.dorrotia.controlapp.forge.ForgeCountdownActivity
import com.dorrotia.controlapp.forge.ForgeSettingsActivity

class CountdownButtonClickListener(private val activity: ForgeCountdownActivity,
                                   private val action: Int)
    : View.OnClickListener {

    override fun onClick(v: View?) {
        when (action) {
            1 -> {
                activity.countdownHolder.stopOrReset()
                activity.countdownHolder.reportConfig("reset")
            }
            0 -> activity.finish()
            else -> {
                activity.startActivity(Intent(activity, ForgeSettingsActivity::class.java))
            }
        }
    }
}
