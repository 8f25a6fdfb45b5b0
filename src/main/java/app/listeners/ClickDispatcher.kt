/*
 * Routes clicks from many screens, dialogs and views through one View.OnClickListener: the integer
 * action picks a branch, and that branch casts target to the single type it expects, so a target
 * of another type makes the Kotlin cast throw ClassCastException. The branches close dialogs and
 * then run their optional callbacks, move between activities with explicit intents, write a QR
 * image to the cache and share it through a FileProvider, check and submit edited member data, and
 * open a rename dialog for an earphone. The dispatcher keeps only action and target, so each click
 * runs on its own with no shared state.
 */
package app.listeners

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import app.bud.control.DialogClickListener
import app.device.ui.EarphoneViewHolder
import app.devices.DeviceStore
import app.file.AppUtils
import app.listeners2.DialogCancelListener
import app.model.SignUpRequest
import app.model2.UserProfile
import dropdown.DropdownButton
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dorrotia.controlapp.EditMemberDataActivity
import com.dorrotia.controlapp.NewDevice1Activity
import com.dorrotia.controlapp.NewDevice2Activity
import com.dorrotia.controlapp.PrivacyPolicyActivity
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.SelectBudActivity
import com.dorrotia.controlapp.UpdateAppActivity
import com.dorrotia.controlapp.UpdateFirmware1Activity
import com.dorrotia.controlapp.UpdateFirmware2Activity
import com.dorrotia.controlapp.UpdateSoftwareActivity
import com.dorrotia.controlapp.rennorio.Rennorio2Activity
import com.dorrotia.controlapp.rennorio.NoiseActivity
import com.dorrotia.controlapp.forge.ForgeUpdateFirmwareActivity
import com.dorrotia.controlapp.forge.ForgeUpdateSoftwareActivity
import com.dorrotia.controlapp.forge.soundeffect.ForgeSoundControlLowView
import com.dorrotia.controlapp.ui.GamingModeSwitch
import com.dorrotia.controlapp.ui.RaceDropdownButton
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.regex.Pattern
import listeners.QrShareDialog
import ui.dialogs.RennorioAbortDialog
import ui.dialogs.RennorioRedoDialog
import ui.dialogs.RennorioShareDialog
import ui.dialogs.DeleteAccountDialog
import ui.dialogs.PresetDropdownItemHolder
import ui.dialogs.RenameCustomPresetDialog
import ui.dialogs.SelectCustomPresetDialog
import ui.dialogs.ShareCodeDialog

// Shared click listener: [action] selects which handler runs on [target].
public class ClickDispatcher(val action: Int, val target: Any) :
    View.OnClickListener {
    /**
     * Runs on the UI thread for each click; v is used only by the earphone rename branch to get a
     * Context, and every other branch works on target alone.
     */
    override fun onClick(v: View) {
        when (action) {
            18 -> {
                val shareCodeDialog = target as ShareCodeDialog
                shareCodeDialog.dismiss()
            }

            3 -> {
                val privacyPolicyActivity = target as PrivacyPolicyActivity
                privacyPolicyActivity.setResult(Activity.RESULT_OK)
                // The result must be set before finish so that a caller that started this screen
                // for a result receives RESULT_OK.
                privacyPolicyActivity.finish()
            }

            17 -> {
                val deleteAccountDialog = target as DeleteAccountDialog
                deleteAccountDialog.dismiss()
                // Dismisses first and then runs onConfirm; when onConfirm is null the click only
                // closes the dialog.
                deleteAccountDialog.onConfirm?.invoke()
            }

            14 -> {
                val rennorioAbortDialog = target as RennorioAbortDialog
                rennorioAbortDialog.dismiss()
            }

            21 -> {
                val renameCustomPresetDialog = target as RenameCustomPresetDialog
                renameCustomPresetDialog.dismiss()
            }

            22 -> {
                val selectCustomPresetDialog = target as SelectCustomPresetDialog
                selectCustomPresetDialog.dismiss()
                // Same order as the delete branch: close first, then the callback only if it is
                // set.
                selectCustomPresetDialog.selectCallback2?.execute()
            }

            10 -> {
                (target as NoiseActivity).session.openRennorioIntro()
            }

            4 -> {
                val selectBudActivity = target as SelectBudActivity
                // The selection screen is not finished here, so Back returns to it, unlike the
                // branch that leaves NewDevice1Activity.
                selectBudActivity.startActivity(Intent(selectBudActivity, NewDevice1Activity::class.java))
            }

            11 -> {
                val qrShareDialog = target as QrShareDialog
                // A dialog with no context is not attached, so the branch stops before any bitmap
                // is made or file is written.
                val context = qrShareDialog.context ?: return
                val qrBitmap = qrShareDialog.createQrBitmap(640)
                val imagePath = File(context.cacheDir, "images")
                // The same share.png under the cache images folder is overwritten on every click,
                // so only the latest QR image is kept.
                val newFile = File(imagePath, "share.png")
                // If writing fails, the error is logged and the click ends without sharing.
                try {
                    // mkdirs returns false when the folder already exists; that result is ignored,
                    // and only the IOException below stops the branch.
                    imagePath.mkdirs()
                    val stream = FileOutputStream(newFile)
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    stream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                    return
                }
                // The authority must match a FileProvider declared in the manifest whose paths
                // include the cache images folder; otherwise getUriForFile throws
                // IllegalArgumentException, which is not caught here.
                val contentUri = FileProvider.getUriForFile(
                    context,
                    "com.dorrotia.controlapp.fileprovider", newFile
                )
                contentUri?.let {
                    val share = Intent()
                    share.action = Intent.ACTION_SEND
                    // Without this flag the app picked in the chooser could not open the content
                    // URI.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // The MIME type comes from the resolver, which for a FileProvider URI is
                    // derived from the file extension.
                    share.setDataAndType(it, context.contentResolver.getType(it))
                    share.putExtra(Intent.EXTRA_STREAM, it)
                    // A null title leaves the chooser with no custom title.
                    val shareTitle: String? = null

                    // Throws IllegalStateException when the fragment is not attached
                    qrShareDialog.startActivity(Intent.createChooser(share, shareTitle))
                }
            }

            19 -> {
                val presetDropdownItemHolder = target as PresetDropdownItemHolder
                presetDropdownItemHolder.let {
                    val dropdownButton = it.button
                    // The current tag is kept in previousSelectedTag before being overwritten, so
                    // the listener can see both the old and the new selection.
                    dropdownButton.previousSelectedTag = dropdownButton.selectedTag
                    dropdownButton.selectedTag = -1001
                    dropdownButton.selectionListener?.onSelectionChanged()
                }
                // The holder is dismissed once the tailor preset is selected.
                presetDropdownItemHolder.dismiss()
            }

            1 -> {
                val editMemberDataActivity = target as EditMemberDataActivity
                // The keyboard is hidden before any check, so it is closed whether an error dialog
                // appears or the update is sent.
                AppUtils.hideKeyboard(editMemberDataActivity)
                var user: UserProfile? = null
                try {
                    // A missing "user" key gives null, and Gson returns null for null input, so
                    // both a missing and an unreadable record reach the early return below.
                    val userJson = editMemberDataActivity.getSharedPreferences("data", Context.MODE_PRIVATE)
                        .getString("user", null)
                    user = Gson().fromJson(userJson, UserProfile::class.java)
                } catch (e: JsonSyntaxException) {
                    // Unreadable stored user data counts as no user
                }
                if (user == null) {
                    // With no stored user the click ends silently, with no error dialog.
                    return
                }
                // The email is taken from the stored profile, not from any field on this screen.
                val email = user.email
                val name =
                    editMemberDataActivity.nameEditText.text.toString().trim { it <= ' ' }
                if (name.isEmpty()) {
                    AppUtils.showErrorDialog(
                        editMemberDataActivity,
                        R.string.error_message_empty_name
                    )
                    return
                }
                // Checks run in a fixed order (name, birthdate, sex, race, mobile, password), and
                // the first failure shows its dialog and returns, so at most one error shows per
                // click.
                var birthdate: String? = null
                if (AppUtils.isHkOrMyOrTw(editMemberDataActivity)) {
                    // When the region check is false, birthdate stays null and is sent as null.
                    birthdate =
                        editMemberDataActivity.birthdateTextView.text.toString().trim { it <= ' ' }
                    if (birthdate.isEmpty()) {
                        AppUtils.showErrorDialog(
                            editMemberDataActivity,
                            R.string.error_message_empty_birthdate
                        )
                        return
                    }
                }
                var sex = 0
                if (AppUtils.isHkOrMyOrTwLegacy(editMemberDataActivity)) {
                    // A dropdown tag of -1 gives sex 0, which fails the check below; tag 0 gives
                    // 1. When the check is skipped, sex stays 0.
                    sex = editMemberDataActivity.sexDropdownButton.selectedTag + 1
                    if (sex < 1) {
                        AppUtils.showErrorDialog(
                            editMemberDataActivity,
                            R.string.error_message_empty_sex
                        )
                        return
                    }
                }
                var race: String? = null
                if (AppUtils.isMalaysia(editMemberDataActivity)) {
                    val raceTag = editMemberDataActivity.raceDropdownButton.selectedTag
                    // A negative tag means nothing is chosen; a tag of 2 would read RACE_NAMES[2].
                    if (raceTag < 0) race = null
                    else {
                        race = RaceDropdownButton.RACE_NAMES[raceTag]
                    }
                    // This check catches both the negative-tag case and a null entry in
                    // RACE_NAMES.
                    if (race == null) {
                        AppUtils.showErrorDialog(editMemberDataActivity, R.string.error_message_empty_race)
                        return
                    }
                }
                var mobile: String? = null
                if (AppUtils.isHkOrMyOrTwAlt(editMemberDataActivity)) {
                    mobile =
                        editMemberDataActivity.mobileEditText.text.toString().trim { it <= ' ' }
                    if (mobile.isEmpty()) {
                        AppUtils.showErrorDialog(
                            editMemberDataActivity,
                            R.string.error_message_empty_mobile
                        )
                        return
                    }
                    // Trimming leaves inner characters, so "123 456" fails because of the space,
                    // while "123456" passes; the empty case was already caught above.
                    if (!Pattern.compile("^[0-9]+$").matcher(mobile).matches()) {
                        AppUtils.showErrorDialog(
                            editMemberDataActivity,
                            R.string.error_message_invalid_mobile
                        )
                        return
                    }
                }
                // Passwords are not trimmed, so leading and trailing spaces count.
                val password = editMemberDataActivity.passwordEditText.text.toString()
                val passwordConfirm =
                    editMemberDataActivity.passwordConfirmEditText.text.toString()
                // Both fields empty passes; "abc" against an empty confirm field fails, as does
                // any other pair of unequal values.
                if ((password.isNotEmpty() || passwordConfirm.isNotEmpty()) && password != passwordConfirm) {
                    AppUtils.showErrorDialog(
                        editMemberDataActivity,
                        R.string.error_message_password_mismatch
                    )
                    return
                }
                // Fields that the region checks skipped go in as null (or sex 0), and an empty
                // password is sent as null.
                val body = SignUpRequest(
                    email,
                    name,
                    birthdate,
                    sex,
                    race,
                    mobile,
                    if (password.isNotEmpty()) password else null
                )
                (EditMemberDataActivity.UpdateUserDataTask(
                    editMemberDataActivity,
                    editMemberDataActivity.saveCallback
                ) as AsyncTask<SignUpRequest, *, *>).execute(body)
            }

            2 -> {
                val newDevice1Activity = target as NewDevice1Activity
                val intent = Intent(
                    newDevice1Activity,
                    NewDevice2Activity::class.java
                )
                newDevice1Activity.startActivity(intent)
                // Finishing after the start removes NewDevice1Activity from the back stack, so
                // Back does not return to it.
                newDevice1Activity.finish()
            }

            5 -> {
                val updateAppActivity = target as UpdateAppActivity
                AppUtils.openAppStorePage(updateAppActivity)
            }

            6 -> {
                val updateFirmware1Activity = target as UpdateFirmware1Activity
                val updateFirmware2Intent = Intent(
                    updateFirmware1Activity,
                    UpdateFirmware2Activity::class.java
                )
                val device = updateFirmware1Activity.firmwareSession.device
                // The device comes from the current firmware session and is handed to the next
                // step as the "device" extra.
                updateFirmware2Intent.putExtra("device", device)
                updateFirmware1Activity.startActivity(updateFirmware2Intent)
                // The first firmware step is finished, so Back from the second step skips it.
                updateFirmware1Activity.finish()
            }

            7 -> {
                val updateSoftwareActivity = target as UpdateSoftwareActivity
                val firmwareSession = updateSoftwareActivity.firmwareSession
                // With no firmware session the click does nothing and shows no feedback.
                if (firmwareSession == null) {
                    return
                }
                val updateFwIntent = Intent(
                    updateSoftwareActivity,
                    UpdateFirmware1Activity::class.java
                )
                updateFwIntent.putExtra("device", firmwareSession.device)
                // The updateAvailable flag of this screen is passed on so the firmware screen
                // receives it.
                updateFwIntent.putExtra(
                    "updateAvailable",
                    updateSoftwareActivity.updateAvailable
                )
                updateSoftwareActivity.startActivity(updateFwIntent)
            }

            12 -> {
                val forgeUpdateSoftwareActivity = target as ForgeUpdateSoftwareActivity
                val intent = Intent(
                    forgeUpdateSoftwareActivity,
                    ForgeUpdateFirmwareActivity::class.java
                )
                // Only updateAvailable is sent; unlike the branch that starts
                // UpdateFirmware1Activity, no "device" extra is added.
                intent.putExtra(
                    "updateAvailable",
                    forgeUpdateSoftwareActivity.updateAvailable
                )
                forgeUpdateSoftwareActivity.startActivity(intent)
            }

            20 -> {
                val gamingModeSwitch = target as GamingModeSwitch
                gamingModeSwitch.applyChecked(false, true)
            }

            13 -> {
                val forgeSoundControlLowView = target as ForgeSoundControlLowView
                // The switch state is copied into noiseControlOn before the listener runs, so the
                // listener reads the new value.
                forgeSoundControlLowView.noiseControlOn = forgeSoundControlLowView.leakthroughSwitch.isChecked
                forgeSoundControlLowView.onNoiseControlChangeListener?.invoke()
            }

            9 -> {
                val rennorio2Activity = target as Rennorio2Activity
                rennorio2Activity.runStep(3)
            }

            15 -> {
                val rennorioRedoDialog = target as RennorioRedoDialog
                rennorioRedoDialog.dismiss()
            }

            8 -> {
                val earphoneViewHolder = target as EarphoneViewHolder
                // The rename dialog opens only for a connected model whose sync has not started;
                // in any other state the click does nothing.
                if (earphoneViewHolder.model.isConnected() && !earphoneViewHolder.syncStarted) {
                    val editText = EditText(v.context)
                    val deviceStore =
                        DeviceStore(earphoneViewHolder.model.device.app)
                    val deviceName =
                        deviceStore.getDeviceName(earphoneViewHolder.model.device.address)
                    // A stored name for this device address is shown for editing; when none is
                    // stored, a fixed default name fills the field.
                    editText.setText(deviceName ?: "AERO PRO")
                    val dialog = AlertDialog.Builder(v.context)
                    dialog.setTitle(R.string.edit_device_name)
                    dialog.setView(editText)
                    dialog.setPositiveButton(
                        R.string.done,
                        DialogClickListener(earphoneViewHolder, 1, editText)
                    )
                    // The Cancel button goes to DialogCancelListener, not to the Done handler,
                    // so a cancelled edit never reaches DialogClickListener.
                    dialog.setNegativeButton(R.string.cancel, DialogCancelListener(2))
                    dialog.show()
                }
            }

            16 -> {
                val rennorioShareDialog = target as RennorioShareDialog
                rennorioShareDialog.dismiss()
                // Closes the dialog first, then runs noListener only if it is set.
                rennorioShareDialog.noListener?.execute()
            }

            else -> {
                // Every action without its own branch, including unknown numbers, treats target as
                // a DropdownButton and clears its selection.
                (target as DropdownButton).selectedTag = -1
            }
        }
    }
}
