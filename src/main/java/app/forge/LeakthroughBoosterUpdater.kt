/*
 * Copies one leakthrough booster progress value into the activity's high control, noise mode and
 * leakthrough views, so all three show the same progress.
 */
package app.forge

import com.dorrotia.controlapp.forge.ForgeSoundEffectActivity

class LeakthroughBoosterUpdater(private val activity: ForgeSoundEffectActivity)
    : Function1<Float, Unit> {

    override fun invoke(value: Float) {
        activity.soundControlHighView.leakthroughBoosterProgress = value
        activity.soundNoiseModeView.leakthroughBoosterProgress = value
        activity.soundLeakthroughView.leakthroughBoosterProgress = value
    }
}
