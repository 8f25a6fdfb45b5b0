/*
 * Click handler for ForgeRunInActivity: actionId 0 finishes the activity. Any other value refills
 * the holder's remaining time to its full duration, saves it under run_in_progress, clears
 * playingIndex and then notifies onPaused and reportConfig("reset").
 */
package app.forge

import android.content.Context
import android.view.View
import com.dorrotia.controlapp.forge.ForgeRunInActivity

class RunInResetClickListener(
    private val activity: ForgeRunInActivity,
    private val actionId: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (actionId) {
            0 -> {
                activity.finish()
            }
            else -> {
                val holder = activity.runInHolder
                // Only the counter and the saved progress change here; running and any posted tick
                // are left as they are.
                holder.remainingSeconds = holder.durationSeconds
                val editor = holder.context.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                editor.putInt("run_in_progress", holder.remainingSeconds)
                editor.apply()
                // Forgets the sound that was playing before listeners are notified, so the run
                // starts its first sound afresh.
                holder.playingIndex = null
                holder.onPaused?.invoke()
                holder.reportConfig("reset")
            }
        }
    }
}
