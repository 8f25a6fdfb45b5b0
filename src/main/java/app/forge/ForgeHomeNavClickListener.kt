/*
 * Second home-screen click handler. Actions 0 and 1 open the settings and sound-effect screens.
 * Action 2 toggles the countdown between pause and play, as ForgeCountdownClickListener's action 0
 * does. Any other action puts the run-in holder on the App object and then opens the run-in
 * screen.
 */
package app.forge

import android.content.Intent
import android.view.View
import commands.DeviceCommand
import com.dorrotia.controlapp.App
import com.dorrotia.controlapp.forge.ForgeHomeActivity
import com.dorrotia.controlapp.forge.ForgeRunInActivity
import com.dorrotia.controlapp.forge.ForgeSettingsActivity
import com.dorrotia.controlapp.forge.ForgeSoundEffectActivity

class ForgeHomeNavClickListener(private val activity: ForgeHomeActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            0 -> activity.startActivity(Intent(activity, ForgeSettingsActivity::class.java))
            1 -> activity.startActivity(Intent(activity, ForgeSoundEffectActivity::class.java))
            2 -> {
                val holder = activity.countdownHolder
                // Pause is sent as a device command and reported, while play is delegated to the
                // holder.
                if (holder.running) {
                    // 暂停：向设备发送命令 2
                    val device = holder.device
                    device.sendRequest(DeviceCommand(device.connection, 2))
                    holder.reportConfig("pause")
                } else {
                    holder.play()
                }
            }
            else -> {
                val app = activity.application as App
                // Assigned before startActivity, so the shared field is already set when the
                // run-in screen launches.
                app.forgeClient = activity.runInHolder
                activity.startActivity(Intent(activity, ForgeRunInActivity::class.java))
            }
        }
    }
}
