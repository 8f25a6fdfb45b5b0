/*
 * Click handler for ForgeRunInActivity: actionId 0 shows the RunInInstructionDialog, and any other
 * value switches the run held in runInHolder between paused and playing.
 */
package app.forge

import android.content.Context
import android.view.View
import app.file.AppUtils
import com.dorrotia.controlapp.forge.ForgeRunInActivity
import ui.dialogs.RunInInstructionDialog

class RunInPlayClickListener(
    private val activity: ForgeRunInActivity,
    private val actionId: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (actionId) {
            0 -> {
                RunInInstructionDialog().show(activity.supportFragmentManager, "RunInInstructionDialog")
            }
            else -> {
                val holder = activity.runInHolder
                // A running holder is only paused here; everything in the other branch starts or
                // resumes play.
                if (holder.running) {
                    holder.pause()
                } else {
                    val context = holder.context
                    AppUtils.requestAudioFocus(context)
                    // Start a fresh run when no progress is stored yet
                    if (holder.remainingSeconds == 0) {
                        // A non-zero remaining time is kept, so play resumes from it. A fresh run
                        // also writes its full duration to run_in_progress in the private "data"
                        // preferences.
                        holder.remainingSeconds = holder.durationSeconds
                        val editor = context.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                        editor.putInt("run_in_progress", holder.remainingSeconds)
                        editor.apply()
                    }
                    val task = holder.tickTask
                    // The tick is stored as pendingTick before it is posted, so the holder keeps a
                    // reference to the task that will fire one second later.
                    holder.pendingTick = task
                    holder.handler.postDelayed(task, 1000L)
                    holder.updateSound()
                    // running becomes true after the tick is posted and the sound is updated, but
                    // before onPaused and reportConfig("play"), so those calls see the run as
                    // playing.
                    holder.running = true
                    holder.onPaused?.invoke()
                    holder.reportConfig("play")
                }
            }
        }
    }
}
