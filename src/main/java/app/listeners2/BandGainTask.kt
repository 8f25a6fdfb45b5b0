package app.listeners2

import app.tasks.BaseActivity
import com.dorrotia.controlapp.DevicePrimaryActivity
import com.dorrotia.controlapp.forge.ForgeEqualizerActivity
import dialog.BaseDialog

/**
 * BandGainTask: BaseDialog.BandTask variant.
 * Used in DevicePrimaryActivity (kind=0) and ForgeEqualizerActivity (other kinds).
 *
 * Captured dependencies: 1 activity + 2 int values + the kind.
 */
class BandGainTask(
    val activity: BaseActivity,
    val index: Int,
    val value: Int,
    val kind: Int,
) : BaseDialog.BandTask {

    /**
     * kind 0 sends a single band as a byte. value.toByte() keeps the low 8 bits, so 200 becomes
     * -56. Other kinds overwrite one entry of a copy of the full gain array and apply the whole
     * copy.
     */
    override fun execute() {
        when (kind) {
            0 -> (activity as DevicePrimaryActivity).onBandChanged(index, value.toByte(), -1)
            else -> {
                val a = activity as ForgeEqualizerActivity
                val d = a.equalizer.currentGains.copyOf()
                d[index] = value.toDouble()
                a.applyGains(-1, d)
            }
        }
    }
}
