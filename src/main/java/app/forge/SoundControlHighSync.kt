/*
 * Reads the high control view's leakthrough value and, when it is non-null, queues it as a device
 * command and then updates the activity's controls with it; null does nothing.
 */
package app.forge

import com.dorrotia.controlapp.forge.ForgeSoundEffectActivity

class SoundControlHighSync(private val activity: ForgeSoundEffectActivity)
    : Function0<Unit> {

    override fun invoke() {
        val level = activity.soundControlHighView.leakthroughValue ?: return
        activity.device.queueCommand(level)
        activity.updateControls(level)
    }
}
