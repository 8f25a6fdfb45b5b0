/*
 * Handles clicks on a device card, with the action code chosen at construction. Code 0 clears the
 * card's openedAfterConnect flag. If the device is connected and not reconnecting, it stores the
 * session on App, tells Flutter "restartFromHome" with the old flag value, and starts the activity
 * on the cached "flutter_engine". Any other code begins a reconnect: it prepares the connection,
 * marks the card as reconnecting, hides the connect button, starts the mochi animation if idle,
 * and posts DelayedAction(6, owner) after 100 ms.
 */
package app.device.ui2

import android.app.Activity
import android.view.View
import app.rennorio.internal.DelayedAction
import com.dorrotia.controlapp.App
import io.flutter.embedding.android.FlutterFragmentActivity

class ButtonClickHandler(
    private val owner: DeviceCardHolder,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                // Hand the connected device over to the Flutter screen
                val switched = owner.openedAfterConnect
                owner.openedAfterConnect = false
                // Throws if the card has no device bound.
                val device = owner.device!!
                // While disconnected, or connected with the firmware version still to come
                // (reconnected), the click does nothing, but the flag is still cleared.
                if (device.isConnected() && !owner.reconnected) {
                    val activity = owner.rootView.context as Activity
                    val app = activity.application as App
                    // Set before the channel call and activity start so the Flutter side can read
                    // it.
                    app.forgeProDevice = device.device
                    val forgePlugin = app.forgeProManager!!
                    forgePlugin.channel.invokeMethod(
                        "restartFromHome", switched, null
                    )
                    val intent = FlutterFragmentActivity.withCachedEngine("flutter_engine").build(app)
                    activity.startActivity(intent)
                }
            }

            else -> {
                owner.prepareConnect()
                owner.reconnecting = true
                owner.connectButton.visibility = View.INVISIBLE
                owner.mochiView.let { mochi ->
                    if (!mochi.isAnimating) {
                        mochi.visibility = View.VISIBLE
                        mochi.playAnimation()
                    }
                }
                owner.handler.postDelayed(DelayedAction(6, owner), 100)
            }
        }
    }
}
