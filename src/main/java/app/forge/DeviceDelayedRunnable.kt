/*
 * Delayed task that either resends the controller's boost level with a reload action (nonzero
 * action) or sets the controller state to 2 (action 0).
 */
package app.forge

import com.dorrotia.controlapp.forge.EqualizerController

class DeviceDelayedRunnable(private val device: EqualizerController, private val action: Int) : Runnable {
    override fun run() {
        if (action != 0) {
            device.sendGain(device.boostLevel!!, ForgeReloadAction(device))
        } else {
            device.setState(2)
        }
    }
}
