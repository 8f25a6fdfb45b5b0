/*
 * Handles dialog button presses by tag: starting a password reset for an email, saving a renamed
 * device, or copying a picked birthdate into a profile form. The button index is never read, and
 * dialog1 and dialog2 hold different types for each tag.
 */
package app.listeners2

import android.content.DialogInterface
import android.os.AsyncTask
import android.widget.EditText
import app.file.AppUtils
import app.callback.MultiEventListener
import app.model.CheckEmailRequest
import app.device.ui2.DeviceCardHolder
import app.devices.DeviceStore
import com.dorrotia.controlapp.EditMemberDataActivity
import com.dorrotia.controlapp.LogInActivity
import com.dorrotia.controlapp.SignUpActivity
import ui.dialogs.CupertinoDatePicker
import java.util.Calendar

/**
 * DialogClickListener: DialogInterface.OnClickListener variant.
 *
 * Captured dependencies: 2 objects + 1 int.
 */
class DialogClickListener(
    val dialog1: Any?,
    val tag: Int,
    val dialog2: Any?,
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        when (tag) {
            0 -> {
                val a = dialog1 as LogInActivity
                val email = dialog2 as String
                (LogInActivity.ResetPasswordTask(a, a.resetCallback) as AsyncTask<CheckEmailRequest, *, *>).execute(
                    CheckEmailRequest(email))
            }
            1 -> {
                val et = dialog1 as EditText
                val a = dialog2 as DeviceCardHolder
                // Trims spaces and control characters, anything at or below ' '; a blank name
                // changes nothing.
                val name = et.text.toString().trim { it <= ' ' }
                if (name.isNotEmpty()) {
                    val session = a.device!!.device
                    // The name "FORGE PRO" is stored as null rather than as a custom name, though
                    // the device is still sent and shown the typed name.
                    val savedName = if (name == "FORGE PRO") null else name
                    DeviceStore(et.context).setDeviceName(
                        session.address, savedName
                    )
                    // Reports the name over the device's method channel with no result callback.
                    session.bridge.channel.invokeMethod("reportDisplayName", name, null)
                    a.nameTextView.text = name
                }
            }
            else -> {
                val callback = dialog1 as AppUtils.ErrorCodeProvider?
                val pickerView = dialog2 as CupertinoDatePicker
                // A null callback skips the update; otherwise it must be a MultiEventListener,
                // whose kind 25 picks the member edit form and any other kind the sign-up form.
                if (callback != null) {
                    val cal = pickerView.calendar
                    val year = cal[Calendar.YEAR]
                    // Calendar.MONTH is zero-based and is passed to formatDate unchanged.
                    val month = cal[Calendar.MONTH]
                    val day = cal[Calendar.DAY_OF_MONTH]
                    val multi = callback as MultiEventListener
                    when (multi.kind) {
                        25 -> (multi.target as EditMemberDataActivity).birthdateTextView.text =
                            AppUtils.formatDate(year, month, day)
                        else -> (multi.target as SignUpActivity).birthdateTextView.text =
                            AppUtils.formatDate(year, month, day)
                    }
                }
            }
        }
    }
}
