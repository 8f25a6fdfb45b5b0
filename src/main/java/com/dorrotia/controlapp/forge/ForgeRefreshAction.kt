/*
 * A function object that makes the controller apply its next change each time it is invoked.
 */
package com.dorrotia.controlapp.forge

class ForgeRefreshAction(private val device: EqualizerController) : () -> Unit {
    override fun invoke() {
        device.applyNext()
    }
}
