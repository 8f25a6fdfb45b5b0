/*
 * If targetMode differs from the controller's ancModeValue, sends ancModeValue again with
 * ForgeDelayedRedraw chained after it; otherwise calls applyNext. A null ancModeValue with a
 * non-null targetMode throws.
 */
package app.forge

import com.dorrotia.controlapp.forge.EqualizerController

internal class ForgeSelectionRetry(
    private val forge: EqualizerController,
    private val targetMode: Int?
) : Function0<Unit> {
    override fun invoke() {
        if (targetMode != forge.ancModeValue) {
            forge.sendMode(forge.ancModeValue!!, ForgeDelayedRedraw(forge))
        } else {
            forge.applyNext()
        }
    }
}
