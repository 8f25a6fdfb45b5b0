/*
 * Handles clicks on a device card, choosing behaviour by actionId. Action 0 opens the Flutter
 * screen for a connected device, reusing a cached engine. Any other id resets the card's connect
 * state and shows the loading animation. It then schedules an ActionRunnable on the holder's main
 * handler. The holder flags wasShown and connectSent are shared with DeferredActionRunnable, which
 * sets them before triggering the frame click.
 */
package app.layout

import android.app.Activity
import android.content.Intent
import android.view.View
import app.bud.control.ActionRunnable
import com.dorrotia.controlapp.App
import io.flutter.embedding.android.FlutterFragmentActivity

class ActionClickListener(val holder: DeviceCardHolder, val actionId: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (actionId) {
            0 -> { // open the Flutter screen for a connected device
                // wasShown is read and then cleared, so restartFromHome is true only for the first
                // click after the card was marked shown.
                val restartFromHome = holder.wasShown
                holder.wasShown = false
                // The !! throws if the holder has no device yet.
                val device = holder.device!!
                // The screen opens only while connected and while no connect request is
                // outstanding, so repeated clicks during a connect do nothing.
                if (device.isConnected && !holder.connectSent) {
                    val activity = holder.rootView.context as Activity
                    val app = activity.application as App

                    app.trekDevice = holder.device!!.device
                    // The method channel call is made before the activity starts. trekManager must
                    // be non-null, or the !! throws.
                    app.trekManager!!.channel.invokeMethod("restartFromHome", restartFromHome, null)

                    FlutterFragmentActivity.FRAGMENT_CONTAINER_ID
                    val backgroundMode = io.flutter.embedding.android.FlutterActivityLaunchConfigs.BackgroundMode.opaque.name

                    // These extras make the activity attach to the engine cached as
                    // "flutter_engine" instead of creating one. They also keep that engine alive
                    // after the activity is destroyed.
                    val intent = Intent(app, FlutterFragmentActivity::class.java)
                            .putExtra("cached_engine_id", "flutter_engine")
                            .putExtra("destroy_engine_with_activity", false)
                            .putExtra("background_mode", backgroundMode)
                    activity.startActivity(intent)
                }
            }
            else -> { // 1: reset and retry
                holder.prepareConnect()
                holder.connectPending = true
                holder.connectButton.visibility = View.INVISIBLE
                // The view is shown and started only when it is not animating.
                holder.mochiView.apply {
                    if (!isAnimating) {
                        visibility = View.VISIBLE
                        playAnimation()
                    }
                }
                // The follow-up runs on the main handler 100 ms later.
                holder.mainHandler.postDelayed(ActionRunnable(6, holder), 100)
            }
        }
    }
}
