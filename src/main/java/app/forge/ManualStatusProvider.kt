/*
 * Factory function that builds a new ManualMultipointView for the given ForgeManualActivity on
 * each call.
 */
package app.forge

import app.manual.ManualMultipointView
import com.dorrotia.controlapp.forge.ForgeManualActivity

class ManualStatusProvider(
    private val activity: ForgeManualActivity
) : Function0<ManualMultipointView> {

    override fun invoke(): ManualMultipointView {
        return ManualMultipointView(activity)
    }
}
