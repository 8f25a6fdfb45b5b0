package app.callback

import android.content.Intent
import androidx.activity.result.ActivityResultCallback
import dialog.BaseDialog
import bluetooth2.BluetoothController
import com.dorrotia.controlapp.DevicePrimaryActivity
import app.rennorio.internal.AeroTwsPresenter
import app.file.AppUtils

/**
 * Shared callback whose behaviour is selected by [kind]; [target] is the value captured for that behaviour.
 * (Kind 23, the GAIA library's upgrade event of its UpgradeFeature, is not kept.)
 */
class MultiEventListener(val kind: Int, val target: Any?) : AppUtils.ErrorCodeProvider, BluetoothController.Host, BaseDialog.BandTask, ActivityResultCallback<Any?> {

    /**
     * The map's values are read as Booleans. An empty map counts as all granted and connects the
     * controller's adapter; any false connects null.
     */
    override fun onActivityResult(result: Any?) {
        val controller = target as BluetoothController
        if ((result as Map<*, *>).values.all { it as Boolean }) {
            controller.connectProfiles(controller.adapter)
        } else {
            controller.connectProfiles(null)
        }
    }

    /**
     * Opens DevicePrimaryActivity from the presenter's activity with two fixed intent flags.
     */
    override fun execute() {
        val ctrl = target as AeroTwsPresenter
        val ctx = ctrl.activity
        val intent = Intent(ctx, DevicePrimaryActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        ctx.startActivity(intent)
    }
}
