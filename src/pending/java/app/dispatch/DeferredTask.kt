package app.dispatch

import android.util.Log
import android.view.View
import com.google.android.material.sidesheet.SideSheetBehavior
import com.dorrotia.controlapp.audio.TonePlayer
import com.dorrotia.controlapp.rennorio.Rennorio1Activity
import app.file.AppUtils
import app.trek.TrekDevice
import java.util.Arrays

/**
 * Runs one of several deferred actions chosen by parameter; code is that action's value.
 * Parameters other than 0 to 3 take the last branch.
 */
class DeferredTask (
    private val code: Int,
    private val parameter: Int,
    private val target: Any
        ) : Runnable {

    override fun run() {
        when (parameter) {
            0 -> (target as BoxHeightWriter.Callback).onResult(code)
            1 -> {
                val behavior = target as SideSheetBehavior<*>
                val view = behavior.n.get() as View?
                if (view != null) {
                    behavior.t(code, view, false)
                }
            }
            // Reposts itself with code - 1 every 1000 ms. A start code of 3 shows 2, then 1, then
            // finishes; a start code of 1 finishes at once.
            2 -> {
                // one countdown step per second until zero
                val activity = target as Rennorio1Activity
                val remaining = code - 1
                if (remaining == 0) {
                    TonePlayer.setVolume(0f)
                    activity.showCountdown(null)
                    activity.setButtonsEnabled(true)
                } else {
                    activity.showCountdown(remaining)
                    activity.handler.postDelayed(DeferredTask(remaining, 2, activity), 1000L)
                }
            }
            3-> {
                val device = target as TrekDevice
                // A null isReady counts as not ready, just like false.
                if (device.isReady != true) {
                    device.setStatus(4)
                } else {
                    device.send(true, AppUtils.bytesOf(5, 90, 6, 0, 18, 32, 178, 0, 0, 0))
                    device.refresh()
                    Log.i("xxx", "state = $code")
                    device.notifyEvent(TrekDevice.Event.STATE_CHANGED)
                    // Throws if no plugin is attached, after the command is already sent.
                    val plugin = device.owner.plugin!!
                    plugin.channel.invokeMethod("reportState", code, null)
                }
            }
            else -> {
                val view = (target as io.flutter.plugin.platform.e_2).b
                // code holds system UI visibility flags; the channel gets true when the fullscreen
                // bit is clear.
                if (code and View.SYSTEM_UI_FLAG_FULLSCREEN ==0) {
                    view.b_4.channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(true), null)
                }
                else {
                    view.b_4.channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(false), null)
                }
            }
        }
    }
}
