package app.rennorio.internal

import com.dorrotia.controlapp.ui.EqualizerView
import model.ModelInfo

/**
 * Per-device operations the rennorio screens call, so a screen does not depend on which device
 * type is behind it.
 */
interface Presenter {

    /**
     * Nullable because ForgePresenter returns null when its controller has no model.
     */
    fun getDeviceName(): String?

    fun getDeviceAddress(): String

    fun openDevicePrimary()

    fun exit()

    fun setEqualizerRange(view: EqualizerView)

    fun setGain(band: Int, value: Int)

    fun setGains(gains: IntArray)

    fun getBandMinimumGain(band: Int): Int

    fun getBandMaximumGain(band: Int): Int

    fun getDefaultGains2(): IntArray

    fun openRennorioIntro()

    fun openRennorio1()

    fun openRennorio2()

    fun openRennorioResult()

    fun openDevicePrimaryWithGains(original: ByteArray, gains: ByteArray)

    fun showAbortDialog()

    fun confirmAbort()

    fun finish()

    fun start()

    fun getModelInfo(): ModelInfo
}
