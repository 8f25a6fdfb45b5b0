/*
 * Callback that calls applyNext on the controller and does nothing else.
 */
package app.forge

import com.dorrotia.controlapp.forge.EqualizerController

internal class ForgeResyncAction(
    private val forge: EqualizerController
) : Function0<Unit> {
    override fun invoke() {
        forge.applyNext()
    }
}
