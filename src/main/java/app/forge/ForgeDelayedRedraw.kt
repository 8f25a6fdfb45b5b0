/*
 * Callback that posts DevicePendingUpdateRunnable(forge, 1) on the controller's main handler to
 * run 300 ms later.
 */
package app.forge

import com.dorrotia.controlapp.forge.EqualizerController

internal class ForgeDelayedRedraw(
    private val forge: EqualizerController
) : Function0<Unit> {
    override fun invoke() {
        forge.mainHandler.postDelayed(DevicePendingUpdateRunnable(forge, 1), 300L)
    }
}
