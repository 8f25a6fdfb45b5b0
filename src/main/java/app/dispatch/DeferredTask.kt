package app.dispatch

import android.util.Log
import com.dorrotia.controlapp.audio.TonePlayer
import com.dorrotia.controlapp.rennorio.Rennorio1Activity
import app.file.AppUtils
import app.trek.TrekDevice

/**
 * Runs one of several deferred actions chosen by parameter; code is that action's value.
 * Parameters other than 2 and 3 do nothing.
 */
class DeferredTask (
    private val code: Int,
    private val parameter: Int,
    private val target: Any
        ) : Runnable {

    override fun run() {
        when (parameter) {
            // Reposts itself with code - 1 every 1000 ms. A start code of 3 shows 2, then 1, then
            // finishes; a start code of 1 finishes at once.
            2 -> {
                // one countdown step per second until zero
                val activity = target as Rennorio1Activity
                val remaining = code - 1
                if (remaining == 0) {
                    TonePlayer.setAmplitude(0f)
                    activity.showCountDown(null)
                    activity.showAnswerButtons(true)
                } else {
                    activity.showCountDown(remaining)
                    activity.stepHandler.postDelayed(DeferredTask(remaining, 2, activity), 1000L)
                }
            }
            3-> {
                val device = target as TrekDevice
                // A null twsStatus counts as not ready, just like false.
                if (device.twsStatus != true) {
                    device.setState(4)
                } else {
                    device.sendCommand(true, AppUtils.intsToBytes(5, 90, 6, 0, 18, 32, 178, 0, 0, 0))
                    device.readBatteryLevels()
                    Log.i("xxx", "state = $code")
                    device.dispatchEvent(TrekDevice.Event.STATE_CHANGED)
                    // Throws if no plugin is attached, after the command is already sent.
                    val plugin = device.app.trekManager!!
                    plugin.channel.invokeMethod("reportState", code, null)
                }
            }
        }
    }
}
