/*
 * Click handler for the countdown screen. Action 0 toggles between pause and play, and any other
 * action stops the countdown. Each pause or stop is reported through the holder's reportConfig
 * with a matching label.
 */
package app.forge

import android.view.View
import commands.DeviceCommand
import com.dorrotia.controlapp.forge.ForgeCountdownActivity

class ForgeCountdownClickListener(private val activity: ForgeCountdownActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        val holder = activity.countdownHolder
        when (action) {
            0 -> {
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
                holder.ticking = false
                holder.stopOrReset()
                holder.reportConfig("stop")
            }
        }
    }
}
