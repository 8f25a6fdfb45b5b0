/*
 * Factory function that builds a new ManualInitialView for the given ForgeManualActivity on each
 * call.
 */
package app.forge

import app.manual.ManualInitialView
import com.dorrotia.controlapp.forge.ForgeManualActivity

class ManualSidebarProvider(
    private val activity: ForgeManualActivity
) : Function0<ManualInitialView> {

    override fun invoke(): ManualInitialView {
        return ManualInitialView(activity)
    }
}
