/*
 * Implements the rennorio screens' device contract by sending equalizer edits to a BudConnection
 * and turning navigation calls into activity launches from the hosting FragmentActivity. Band
 * limits and defaults are read from Equalizer's static tables and converted element by element to
 * Int for the UI. Most navigation methods push a new activity. The two openDevicePrimary variants
 * instead return to DevicePrimaryActivity, and exit releases audio focus before finishing.
 */
package app.rennorio.internal

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import app.file.AppUtils
import app.model2.Equalizer
import bluetooth.BudConnection
import com.dorrotia.controlapp.DevicePrimaryActivity
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.rennorio.Rennorio1Activity
import com.dorrotia.controlapp.rennorio.Rennorio2Activity
import com.dorrotia.controlapp.rennorio.RennorioIntroActivity
import com.dorrotia.controlapp.rennorio.RennorioResultActivity
import com.dorrotia.controlapp.rennorio.NoiseActivity
import com.dorrotia.controlapp.ui.EqualizerView
import model.DeviceModel
import model.ModelInfo
import ui.dialogs.RennorioAbortDialog
import dialog.BaseDialog

/**
 * Presenter for the rennorio screens backed by a BudConnection. Gains reach the device as bytes,
 * so Int values are narrowed on the way out.
 */
class AeroTwsPresenter(val activity: FragmentActivity, val device: BudConnection) :
    Presenter {

    /**
     * The intent carries no flags, so each call pushes a new instance on top of the current task.
     */
    fun openActivity(cls: Class<*>) {
        activity.startActivity(Intent(activity, cls))
    }

    override fun getDeviceName(): String {
        return activity.getString(R.string.device_name_aero_tws)
    }

    override fun getDeviceAddress(): String {
        return device.address
    }

    override fun openDevicePrimary() {
        val intent = Intent(activity, DevicePrimaryActivity::class.java)
        // CLEAR_TOP together with SINGLE_TOP finishes the activities above an existing
        // DevicePrimaryActivity and hands it this intent, rather than creating a second instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        activity.startActivity(intent)
    }

    override fun exit() {
        // Focus is abandoned before finishing, unlike finish(), which leaves audio focus as it is.
        AppUtils.abandonAudioFocus(activity)
        activity.finish()
    }

    override fun setEqualizerRange(view: EqualizerView) {
        // Position i of each array gives the limit for band i, so both tables must list the bands
        // in the same order.
        view.setMinimumValues(Equalizer.BAND_MINIMUM_GAINS.map { it.toInt() }.toIntArray())
        view.setMaximumValues(Equalizer.BAND_MAXIMUM_GAINS.map { it.toInt() }.toIntArray())
    }

    override fun setGain(band: Int, value: Int) {
        // toByte keeps only the low 8 bits, so 200 becomes -56. The gain is stored before
        // sendEqualizer is called, and an invalid band index throws.
        device.bands[band].gain = value.toByte()
        device.sendEqualizer()
    }

    override fun setGains(gains: IntArray) {
        // The whole array is narrowed in one pass and handed over in a single call, rather than
        // one send per band.
        val bytes = gains.map { it.toByte() }.toByteArray()
        device.setEqGains(bytes)
    }

    /**
     * The band index is not checked, so an index past the table throws.
     */
    override fun getBandMinimumGain(band: Int): Int {
        return Equalizer.BAND_MINIMUM_GAINS[band].toInt()
    }

    override fun getBandMaximumGain(band: Int): Int {
        return Equalizer.BAND_MAXIMUM_GAINS[band].toInt()
    }

    override fun getDefaultGains2(): IntArray {
        return Equalizer.getDefaultGains().map { it.toInt() }.toIntArray()
    }

    override fun openRennorioIntro() {
        openActivity(RennorioIntroActivity::class.java)
    }

    override fun openRennorio1() {
        openActivity(Rennorio1Activity::class.java)
    }

    override fun openRennorio2() {
        openActivity(Rennorio2Activity::class.java)
    }

    override fun openRennorioResult() {
        openActivity(RennorioResultActivity::class.java)
    }

    /**
     * The receiver reads these arrays back under the keys "originalGains" and "gains".
     */
    override fun openDevicePrimaryWithGains(original: ByteArray, gains: ByteArray) {
        val intent = Intent(activity, DevicePrimaryActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.putExtra("originalGains", original)
        intent.putExtra("gains", gains)
        activity.startActivity(intent)
    }

    override fun showAbortDialog() {
        val dialog = RennorioAbortDialog()
        // The listener given to the dialog calls exit(), so this path also releases audio focus.
        dialog.resultListener = BaseDialog.BandTask { exit() }
        dialog.show(activity.supportFragmentManager, "RennorioAbortDialog")
    }

    /**
     * This builds the same dialog, with the same tag and listener, as showAbortDialog.
     */
    override fun confirmAbort() {
        val dialog = RennorioAbortDialog()
        dialog.resultListener = BaseDialog.BandTask { exit() }
        dialog.show(activity.supportFragmentManager, "RennorioAbortDialog")
    }

    override fun finish() {
        activity.finish()
    }

    override fun start() {
        openActivity(NoiseActivity::class.java)
    }

    override fun getModelInfo(): ModelInfo {
        // The model constant and the 21.0f value are the only fields that differ from
        // ForgePresenter's version.
        return ModelInfo(DeviceModel.AERO_TWS, 21.0f)
    }
}
