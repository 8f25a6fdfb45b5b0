package app.forge

import android.view.View
import app.commands.DeviceCommand
import com.dorrotia.controlapp.forge.ForgeCountdownActivity

class ForgeCountdownClickListener(private val activity: ForgeCountdownActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        val holder = activity.countdownHolder
        when (action) {
            0 -> {
                if (holder.running) {
                    // 暂停：向设备发送命令 2
                    val device = holder.device
                    device.send(DeviceCommand(device.client, 2))
                    holder.notifyState("pause")
                } else {
                    holder.play()
                }
            }
            else -> {
                holder.started = false
                holder.resetTimer()
                holder.notifyState("stop")
            }
        }
    }
}
