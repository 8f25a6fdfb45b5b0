/*
 * If device differs from the controller's ancModeValue, sends ancModeValue again with
 * ForgeRefreshAction chained after it; otherwise calls applyNext. A null ancModeValue with a
 * non-null device throws.
 */
package app.forge

import com.dorrotia.controlapp.forge.EqualizerController

internal class ForgeSelectionSync(
    private val forge: EqualizerController,
    private val device: Int?
) : Function0<Unit> {
    override fun invoke() {
        if (device != forge.ancModeValue) {
            forge.sendMode(forge.ancModeValue!!, ForgeRefreshAction(forge))
        } else {
            forge.applyNext()
        }
    }
}
