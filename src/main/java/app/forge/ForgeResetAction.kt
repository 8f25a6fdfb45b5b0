/*
 * Callback that clears the controller's applying flag and then calls scheduleRefresh, unless
 * deferred is set.
 */
package app.forge

import com.dorrotia.controlapp.forge.EqualizerController

internal class ForgeResetAction(private val forge: EqualizerController) : Function0<Unit> {
    override fun invoke() {
        forge.applying = false
        if (!forge.deferred) {
            forge.scheduleRefresh()
        }
    }
}
