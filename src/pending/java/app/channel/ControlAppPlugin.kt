package app.channel

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import app.file.vibrate

class ControlAppPlugin(private val context: Context)
    : pc.a_2, vc.h_2.c, qc.a_2 {

    private lateinit var channel: vc.h_2

    override fun b(binding: pc.a_2.a_3) {
        channel = vc.h_2(binding.b, "com.dorrotia.controlapp.system")
        channel.b(this)
    }

    override fun f(binding: pc.a_2.a_3) {
        channel.b(null)
    }

    override fun g(call: androidx.appcompat.widget.m_2, result: vc.g_2) {
        // Each branch calls result exactly once, including the branches that only act when their
        // preconditions hold.
        when (call.a as String?) {
            "getDeviceName" -> result.c(BluetoothAdapter.getDefaultAdapter().name)
            "generateSelectionFeedback" -> {
                // Vibration runs only on Android Q (API 29) and later. Older versions skip it but
                // still reply with null.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    vibrate(context, 2)
                }
                result.c(null)
            }
            "generateNotificationFeedback" -> {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    vibrate(context, 5)
                }
                result.c(null)
            }
            "keepAwake" -> {
                // If the argument is not a Boolean or no activity is attached, nothing changes,
                // but a reply is still sent.
                val enabled = call.b as? Boolean
                val a = activity // null if Activity not available
                if (a != null && enabled != null) {
                    // The flag is read first so the window is touched only when the requested
                    // state differs.
                    val alreadySet = (a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
                    if (enabled && !alreadySet) {
                        a.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    } else if (!enabled && alreadySet) {
                        a.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }
                result.c(null)
            }
            else -> result.a()
        }
    }

    private var activity: FragmentActivity? = null

    override fun e(binding: kc.b_2.a_2) {
        // The cast throws ClassCastException if the host is not a FragmentActivity.
        activity = binding.a as FragmentActivity
    }

    override fun d() {
        activity = null
    }

    override fun h(binding: kc.b_2.a_2) {
        activity = binding.a as FragmentActivity
    }

    override fun i() {
        activity = null
    }
}
