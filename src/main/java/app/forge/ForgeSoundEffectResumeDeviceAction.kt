/*
 * Clears the device's deferred flag and schedules a refresh unless an apply is already in
 * progress.
 */
package app.forge

import com.dorrotia.controlapp.forge.ForgeSoundEffectActivity

class ForgeSoundEffectResumeDeviceAction(private val activity: ForgeSoundEffectActivity) : () -> Unit {
    override fun invoke() {
        activity.device.deferred = false
        if (!activity.device.applying) {
            activity.device.scheduleRefresh()
        }
    }
}
