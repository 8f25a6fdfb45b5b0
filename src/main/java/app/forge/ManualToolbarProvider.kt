/*
 * Factory function that builds a new ManualConnectView for the given ForgeManualActivity on each
 * call.
 */
package app.forge

import app.manual.ManualConnectView
import com.dorrotia.controlapp.forge.ForgeManualActivity

class ManualToolbarProvider(
    private val activity: ForgeManualActivity
) : Function0<ManualConnectView> {

    override fun invoke(): ManualConnectView {
        return ManualConnectView(activity)
    }
}
