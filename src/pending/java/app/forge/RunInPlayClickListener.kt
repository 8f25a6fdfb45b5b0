package app.forge

import android.content.Context
import android.view.View
import app.file.AppUtils
import com.dorrotia.controlapp.forge.ForgeRunInActivity
import ui.dialogs.RunInInstructionDialog

/**
 * Action 0 shows the instruction dialog; any other id toggles play and pause.
 */
class RunInPlayClickListener(
    private val activity: ForgeRunInActivity,
    private val actionId: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (actionId) {
            0 -> {
                RunInInstructionDialog().a0(activity.E(), "RunInInstructionDialog")
            }
            else -> {
                val holder = activity.runInHolder
                // A second tap while playing pauses instead of restarting.
                if (holder.isPlaying) {
                    holder.pause()
                } else {
                    val context = holder.context
                    AppUtils.prepareForPlayback(context)
                    // Start a fresh run when no progress is stored yet
                    if (holder.progress == 0) {
                        holder.progress = holder.totalDuration
                        val editor = context.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                        editor.putInt("run_in_progress", holder.progress)
                        editor.apply()
                    }
                    val task = holder.tickRunnable
                    // Records the posted tick so the running task is known to the holder.
                    holder.currentTask = task
                    // First tick fires one second after pressing play.
                    holder.handler.postDelayed(task, 1000L)
                    holder.refresh()
                    // Marked playing before onChanged runs so listeners see the new state.
                    holder.isPlaying = true
                    holder.onChanged?.invoke()
                    // Logged last, after all state changes.
                    holder.logAction("play")
                }
            }
        }
    }
}
