/*
 * A no-argument callback that sets the sound effect activity's device deferred flag to true.
 */
package app.forge

import com.dorrotia.controlapp.forge.ForgeSoundEffectActivity

class DeviceBoostEnabler(private val activity: ForgeSoundEffectActivity)
    : Function0<Unit> {

    override fun invoke() {
        activity.device.deferred = true
    }
}
