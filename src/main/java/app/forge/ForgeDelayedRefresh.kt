/*
 * Callback that posts DeviceDelayedRunnable(forge, 1) on the controller's main handler to run 300
 * ms later.
 */
package app.forge

import com.dorrotia.controlapp.forge.EqualizerController

internal class ForgeDelayedRefresh(
    private val forge: EqualizerController
) : Function0<Unit> {
    override fun invoke() {
        forge.mainHandler.postDelayed(DeviceDelayedRunnable(forge, 1), 300L)
    }
}
