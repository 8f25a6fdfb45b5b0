/*
 * Click handler for the home screen, chosen by action. Action 0 opens the side menu. Action 1
 * pauses the run-in holder and opens the equalizer. Action 2 hands the countdown holder to the App
 * object and opens the countdown screen. Any other action stops or resets the countdown and
 * reports it as a reset.
 */
package app.forge

import android.animation.ObjectAnimator
import android.content.Intent
import android.view.View
import com.dorrotia.controlapp.App
import com.dorrotia.controlapp.forge.ForgeCountdownActivity
import com.dorrotia.controlapp.forge.ForgeEqualizerActivity
import com.dorrotia.controlapp.forge.ForgeHomeActivity

class ForgeHomeClickListener(private val activity: ForgeHomeActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                val menu = activity.menu
                menu.menuShown = true
                menu.refreshUi()
                // Starts the icon blink loop, which MenuToggleRunnable keeps reposting.
                menu.blinkHandler.postDelayed(MenuToggleRunnable(menu, 0), 500L)
                menu.backgroundView.visibility = View.VISIBLE
                menu.menuView.visibility = View.VISIBLE
                // Animates the menu's expand property from 0 to 1. With auto-cancel set, any
                // running animator on the same target and property is cancelled.
                val animator = ObjectAnimator.ofFloat(menu, menu.expandProgressProperty, 0.0f, 1.0f)
                animator.duration = menu.animationDuration
                animator.setAutoCancel(true)
                animator.start()
            }
            1 -> {
                activity.runInHolder.pause()
                activity.startActivity(Intent(activity, ForgeEqualizerActivity::class.java))
            }
            2 -> {
                val app = activity.application as App
                // Shares the holder through the App object before the countdown screen starts.
                app.forgeSession = activity.countdownHolder
                activity.startActivity(Intent(activity, ForgeCountdownActivity::class.java))
            }
            else -> {
                val holder = activity.countdownHolder
                holder.stopOrReset()
                holder.reportConfig("reset")
            }
        }
    }
}
