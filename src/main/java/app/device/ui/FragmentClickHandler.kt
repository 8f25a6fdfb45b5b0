/*
 * Handles clicks in one of two modes, chosen by kind. Mode 0 opens the cached Flutter engine's
 * screen for the model's device, but only when it is connected and sync has not started. Every
 * other kind starts a connect attempt: it hides the connect button, starts the loading animation
 * and schedules a DelayedTask on the fragment's handler 100 ms later.
 */
package app.device.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import com.dorrotia.controlapp.App
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.android.FlutterActivityLaunchConfigs

class FragmentClickHandler(private val fragment: EarphoneViewHolder, private val kind: Int): View.OnClickListener {

    override fun onClick(view: View) {
        when(kind) {
            0 -> {
                // wasShown is read and then cleared before the connection check, so it is reset
                // even when no screen opens.
                val wasToggled = fragment.wasShown
                fragment.wasShown = false
                if (fragment.model.isConnected() && !fragment.syncStarted) {
                    val context = fragment.rootView.context as Activity
                    val app = context.application as App
                    // The device is stored on the application object before Flutter is asked to
                    // restart from home.
                    app.aeroProDevice = fragment.model.device
                    app.aeroProManager!!.channel.invokeMethod("restartFromHome", wasToggled, null)

                    val containerId = FlutterFragmentActivity.FRAGMENT_CONTAINER_ID
                    val backgroundMode = FlutterActivityLaunchConfigs.BackgroundMode.opaque.name
                    // These extras reuse the engine cached as "flutter_engine" and keep it alive
                    // after this activity is destroyed.
                    context.startActivity(Intent(app, FlutterFragmentActivity::class.java)
                        .putExtra("cached_engine_id", "flutter_engine")
                        .putExtra("destroy_engine_with_activity", false)
                        .putExtra("background_mode", backgroundMode)
                    )
                }
            }
            else -> {
                fragment.prepareConnect()
                fragment.pendingConnect = true
                fragment.connectButton.setVisibility(View.INVISIBLE)
                val mochi = fragment.mochiView
                if (mochi.isAnimating.not()) {
                    // The view is made visible and played only when it is not animating yet.
                    mochi.setVisibility(View.VISIBLE)
                    mochi.playAnimation()
                }
                val runnable = DelayedTask(fragment, 0)
                // The 100 ms delay gives the animation a chance to start before the follow-up task
                // runs.
                fragment.handler.postDelayed(runnable, 100)
            }
        }
    }

}
