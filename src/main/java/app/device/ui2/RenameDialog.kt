package app.device.ui2

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import app.listeners2.DialogClickListener
import com.dorrotia.controlapp.R

/**
 * Rename dialog of a Forge Pro card (DeviceCardHolder): its OK goes to DialogClickListener kind 1,
 * which stores a non-blank name, reports it to the Forge Pro screen and shows it on the card.
 */
class RenameDialog(val activity: Activity, val holder: DeviceCardHolder, val displayName: String) {

    fun show() {
        val editText = EditText(activity)
        editText.setText(displayName)
        AlertDialog.Builder(activity)
            .setTitle(R.string.edit_device_name)
            .setView(editText)
            .setPositiveButton(R.string.done, DialogClickListener(editText, 1, holder))
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
