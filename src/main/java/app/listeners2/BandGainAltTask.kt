/*
 * Applies one band change from a dialog with -2 as the first argument: kind 0 sends the band as a
 * byte, and other kinds edit a copy of the whole gain array.
 */
package app.listeners2

import app.tasks.BaseActivity
import com.dorrotia.controlapp.DevicePrimaryActivity
import com.dorrotia.controlapp.forge.ForgeEqualizerActivity
import dialog.BaseDialog

/**
 * BandGainAltTask: BandTask variant for applyGains(-2) / setBandGain(-2).
 * Same pattern as BandGainTask but passes -2 instead of -1.
 */
class BandGainAltTask(
    val activity: BaseActivity,
    val index: Int,
    val value: Int,
    val kind: Int,
) : BaseDialog.BandTask {

    override fun execute() {
        when (kind) {
            0 -> (activity as DevicePrimaryActivity).onBandChanged(index, value.toByte(), -2)
            else -> {
                val a = activity as ForgeEqualizerActivity
                // Writing to the copy leaves currentGains as it was; only applyGains gets the
                // edited array.
                val d = a.equalizer.currentGains.copyOf()
                d[index] = value.toDouble()
                a.applyGains(-2, d)
            }
        }
    }
}
