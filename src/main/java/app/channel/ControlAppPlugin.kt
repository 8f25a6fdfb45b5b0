/*
 * Exposes an Android method channel through which Flutter code can ask for the Bluetooth adapter's
 * name, trigger short vibrations, and keep the screen on. The engine attach and detach callbacks
 * install and remove this object as the channel's handler. The activity callbacks track the
 * current host activity, which only keepAwake needs. Every handled call replies exactly once, and
 * unknown method names get notImplemented.
 */
package app.channel

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import app.file.vibrate
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ControlAppPlugin(private val context: Context)
    : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * lateinit, assigned in onAttachedToEngine, so onDetachedFromEngine relies on the engine
     * attaching first.
     */
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.dorrotia.controlapp.system")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method as String?) {
            "getDeviceName" -> result.success(BluetoothAdapter.getDefaultAdapter().name)
            "generateSelectionFeedback" -> {
                // Vibration runs only on API 29 (Q) and above; older devices still get a null
                // success reply, so the Dart side sees no error here.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // Selection feedback passes 2 to vibrate, and notification feedback below
                    // passes 5.
                    context.vibrate(2)
                }
                result.success(null)
            }
            "generateNotificationFeedback" -> {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    context.vibrate(5)
                }
                result.success(null)
            }
            "keepAwake" -> {
                // A missing or non-Boolean argument gives null, which makes the call a no-op that
                // still reports success.
                val enabled = call.arguments as? Boolean
                val a = activity // null if Activity not available
                if (a != null && enabled != null) {
                    // The flag is touched only when it would change, so calling keepAwake(true)
                    // twice adds FLAG_KEEP_SCREEN_ON once.
                    val alreadySet = (a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
                    if (enabled && !alreadySet) {
                        a.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    } else if (!enabled && alreadySet) {
                        a.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Null between a configuration-change detach and reattach and after final detach; keepAwake
     * then does nothing.
     */
    private var activity: FragmentActivity? = null

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The host must be a FragmentActivity, or this cast throws ClassCastException.
        activity = binding.activity as FragmentActivity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity as FragmentActivity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
