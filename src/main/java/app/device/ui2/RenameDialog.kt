package app.device.ui2

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import app.devices.DeviceStore
import com.dorrotia.controlapp.App
import com.dorrotia.controlapp.R

/**
 * Rename dialog of a Forge Pro card (DeviceCardHolder): a non-blank name is stored for the address
 * and reported to the Forge Pro screen. The default name "FORGE PRO" is stored as null, as the
 * other cards' rename dialogs do.
 */
class RenameDialog(val activity: Activity, val address: String, val displayName: String) {

    fun show() {
        val editText = EditText(activity)
        editText.setText(displayName)
        AlertDialog.Builder(activity)
            .setTitle(R.string.edit_device_name)
            .setView(editText)
            .setPositiveButton(R.string.done) { _, _ ->
                val name = editText.text.toString().trim { it <= ' ' }
                if (name.isNotEmpty()) {
                    DeviceStore(activity).setDeviceName(address, if (name == "FORGE PRO") null else name)
                    (activity.application as App).forgeProManager!!.channel.invokeMethod("reportDisplayName", name, null)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
