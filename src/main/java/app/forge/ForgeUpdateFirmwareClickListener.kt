/*
 * Click handler for the firmware update screen. Action 0 just closes it. Any other action also
 * closes it, but when the update has finished it first disconnects the device and returns to bud
 * selection.
 */
package app.forge

import android.content.Intent
import android.view.View
import com.dorrotia.controlapp.SelectBudActivity
import commands.DisconnectRequest
import com.dorrotia.controlapp.forge.ForgeUpdateFirmwareActivity

class ForgeUpdateFirmwareClickListener(private val activity: ForgeUpdateFirmwareActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            0 -> activity.finish()
            else -> {
                // Both flags must be true; otherwise the button only finishes this screen.
                if (activity.progressFinished && activity.done) {
                    val device = activity.device
                    device.sendRequest(DisconnectRequest())
                    // The state is reset only after the disconnect request has been sent.
                    device.setState(0)
                    // 回到耳机选择页，清空任务栈
                    val intent = Intent(activity, SelectBudActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    activity.startActivity(intent)
                }
                activity.finish()
            }
        }
    }
}
