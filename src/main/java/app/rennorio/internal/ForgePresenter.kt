/*
 * Implements the same rennorio contract for an EqualizerController device, sending gains as Double
 * values and drawing limits and defaults from Equalizer2. openRennorio1 shows a notice dialog
 * instead of opening an activity, and DialogActionListener, given code 1 and this presenter,
 * carries the flow on from OK. openRennorio2 and openRennorioResult both open
 * RennorioResultActivity. Returning to the device screen targets ForgeEqualizerActivity.
 */
package app.rennorio.internal

import androidx.fragment.app.FragmentActivity
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.rennorio.RennorioIntroActivity
import com.dorrotia.controlapp.rennorio.RennorioResultActivity
import com.dorrotia.controlapp.rennorio.NoiseActivity
import com.dorrotia.controlapp.forge.EqualizerController
import com.dorrotia.controlapp.forge.ForgeEqualizerActivity
import com.dorrotia.controlapp.ui.EqualizerView
import app.file.AppUtils
import app.model2.Equalizer2
import model.DeviceModel
import model.ModelInfo
import ui.dialogs.RennorioAbortDialog
import dialog.BaseDialog
import android.app.AlertDialog
import android.content.Intent
import app.listeners2.DialogActionListener

class ForgePresenter(val activity: FragmentActivity, val forgeDevice: EqualizerController) :
    Presenter {

    /**
     * The plain intent pushes a new instance with each call.
     */
    fun openActivity(cls: Class<*>) {
        activity.startActivity(Intent(activity, cls))
    }

    override fun getDeviceName(): String? {
        // When model is null, the name is null, which is why the interface allows String?.
        return forgeDevice.model?.dbName()
    }

    override fun getDeviceAddress(): String {
        return forgeDevice.address
    }

    override fun openDevicePrimary() {
        val intent = Intent(activity, ForgeEqualizerActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP brings back an existing ForgeEqualizerActivity with this
        // intent rather than stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        activity.startActivity(intent)
    }

    override fun exit() {
        // Audio focus is released first, whereas finish() leaves it as it is.
        AppUtils.abandonAudioFocus(activity)
        activity.finish()
    }

    override fun setEqualizerRange(view: EqualizerView) {
        // Band i's limits sit at position i of both tables.
        view.setMinimumValues(Equalizer2.bandMinimumGains.map { it.toInt() }.toIntArray())
        view.setMaximumValues(Equalizer2.bandMaximumGains.map { it.toInt() }.toIntArray())
    }

    override fun setGain(band: Int, value: Int) {
        // The value is staged in waitingGains and then flushed. Converting Int to Double is exact,
        // so 5 becomes 5.0, and an invalid band index throws.
        forgeDevice.waitingGains[band] = value.toDouble()
        forgeDevice.flushGains()
    }

    override fun setGains(gains: IntArray) {
        // All bands go out in one setGains call.
        val dGains = gains.map { it.toDouble() }.toDoubleArray()
        forgeDevice.setGains(dGains)
    }

    override fun getBandMinimumGain(band: Int): Int {
        // The band index is not checked, so a value past the table throws.
        return Equalizer2.bandMinimumGains[band].toInt()
    }

    override fun getBandMaximumGain(band: Int): Int {
        return Equalizer2.bandMaximumGains[band].toInt()
    }

    override fun getDefaultGains2(): IntArray {
        // The first preset serves as the default gains.
        return Equalizer2.presetGains[0].map { it.toInt() }.toIntArray()
    }

    override fun openRennorioIntro() {
        openActivity(RennorioIntroActivity::class.java)
    }

    override fun openRennorio1() {
        // For this device a notice comes first. Pressing OK opens the tone test.
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.rennorio)
        builder.setMessage(R.string.rennorio_notice)
        builder.setPositiveButton(R.string.ok, DialogActionListener(1, this))
        // Only a positive button is set, so closing the dialog any other way leads to no next
        // screen.
        builder.show()
    }

    override fun openRennorio2() {
        // This opens the same activity as openRennorioResult.
        openActivity(RennorioResultActivity::class.java)
    }

    override fun openRennorioResult() {
        openActivity(RennorioResultActivity::class.java)
    }

    override fun openDevicePrimaryWithGains(original: ByteArray, gains: ByteArray) {
        val intent = Intent(activity, ForgeEqualizerActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // These are the same extra keys AeroTwsPresenter uses for DevicePrimaryActivity.
        intent.putExtra("originalGains", original)
        intent.putExtra("gains", gains)
        activity.startActivity(intent)
    }

    override fun showAbortDialog() {
        val dialog = RennorioAbortDialog()
        // The dialog's listener calls exit(), which releases audio focus and finishes.
        dialog.resultListener = BaseDialog.BandTask { exit() }
        dialog.show(activity.supportFragmentManager, "RennorioAbortDialog")
    }

    override fun confirmAbort() {
        // Identical to showAbortDialog.
        val dialog = RennorioAbortDialog()
        dialog.resultListener = BaseDialog.BandTask { exit() }
        dialog.show(activity.supportFragmentManager, "RennorioAbortDialog")
    }

    override fun finish() {
        // Finishes without releasing audio focus.
        activity.finish()
    }

    override fun start() {
        // Starts the flow at NoiseActivity, as AeroTwsPresenter does.
        openActivity(NoiseActivity::class.java)
    }

    override fun getModelInfo(): ModelInfo {
        // Only the model constant and the 19.0f value differ from AeroTwsPresenter's version.
        return ModelInfo(DeviceModel.FORGE, 19.0f)
    }
}
