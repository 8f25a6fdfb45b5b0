/*
 * Receives the result of a background task and applies it to the screen passed as target, with the
 * tag choosing how both target and result are cast. Tag 0 fills the member form, 1 finishes
 * log-in, 2 confirms sign-up, 3 stores firmware images, 4 handles an equalizer share, and any
 * other tag refreshes stored firmware info for a menu. A tag that does not match the result type
 * fails with a ClassCastException at the cast.
 */
package app.listeners2

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import app.file.AppUtils
import app.file.ContextAsyncTask
import app.devices.DeviceStore
import app.model.DeviceSettingsRequest
import app.model.FirmwareResponse
import app.model.UserInfoResponse
import app.model2.Equalizer2
import app.model2.UserProfile
import listeners.QrShareDialog
import com.dorrotia.controlapp.EditMemberDataActivity
import com.dorrotia.controlapp.LogInActivity
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.SelectBudActivity
import com.dorrotia.controlapp.SignUpActivity
import com.dorrotia.controlapp.UpdateFirmware2Activity
import com.dorrotia.controlapp.forge.ForgeEqualizerActivity
import com.dorrotia.controlapp.ui.RaceDropdownButton
import ui.dialogs.LeftMenuView

/**
 * ResultHandler: ContextAsyncTask.ResultCallback variant.
 *
 * Captured dependencies: 1 callback + 1 int.
 * Dispatches to: EditMemberDataActivity, LogInActivity, SignUpActivity, UpdateFirmware2Activity,
 * ForgeEqualizerActivity, LeftMenuView.
 */
class ResultHandler(
    val target: KeyEvent.Callback,
    val tag: Int,
) : ContextAsyncTask.ResultCallback<Any?> {

    override fun onResult(result: Any?) {
        when (tag) {
            0 -> {
                val a = target as EditMemberDataActivity
                val r = result as UserInfoResponse
                a.birthdateTextView.text = r.getBirthdate()
                // Sex values are shifted down by one to become dropdown tags, so 1 selects tag 0.
                a.sexDropdownButton.setSelectedTag(r.getSex() - 1)
                val ri = r.getRace()
                // The race name is matched against the first four RACE_NAMES entries; a name equal
                // to RACE_NAMES[2] selects tag 2, and no match passes -1 to the dropdown.
                var rv = -1
                for (j in 0..3) { if (RaceDropdownButton.RACE_NAMES[j] == ri) { rv = j; break } }
                a.raceDropdownButton.setSelectedTag(rv)
                a.mobileEditText.setText(r.getPhone())
            }
            1 -> {
                val a = target as LogInActivity
                val r = result as LogInActivity.LogInResult
                val errorMessage = r.errorMessage
                // Any non-zero code goes to the error dialog; zero means success.
                if (errorMessage != 0) {
                    AppUtils.showErrorDialog(a, errorMessage)
                } else {
                    val user = UserProfile()
                    user.setEmail(r.email)
                    // The token is stored in the profile's name field, and the profile is saved as
                    // JSON under "user" in the "data" preferences before SelectBudActivity opens.
                    user.setName(r.token)
                    val sp = a.getSharedPreferences("data", Context.MODE_PRIVATE)
                    val e = sp.edit()
                    e.putString("user", Gson().toJson(user))
                    e.apply()
                    val intent = Intent(a, SelectBudActivity::class.java)
                    a.startActivity(intent)
                }
            }
            2 -> {
                val a = target as SignUpActivity
                val r = result as Int
                if (r != 0) {
                    AppUtils.showErrorDialog(a, r)
                } else {
                    val builder = AlertDialog.Builder(a)
                    builder.setTitle(R.string.sign_up)
                    builder.setMessage(R.string.instruction_sign_up_done)
                    // OK on the success dialog uses DialogOptionListener tag 0, which returns to
                    // log-in.
                    builder.setPositiveButton(R.string.ok, DialogOptionListener(0, a))
                    builder.create().show()
                }
            }
            3 -> {
                val a = target as UpdateFirmware2Activity
                @Suppress("UNCHECKED_CAST")
                val r = result as Array<ByteArray>?
                if (r == null) a.updateProgressOnUi(R.string.instruction_update_firmware_3_2_2, false)
                else {
                    a.firmwareImages = r
                    a.mainHandler.post(FirmwareScanRunnable(a, 0))
                }
            }
            4 -> {
                val a = target as ForgeEqualizerActivity
                val r = result as ForgeEqualizerActivity.ShareResult
                val s = a.equalizer.isTailorId
                // A missing or malformed saved sound_config gives null, which disables both save
                // buttons; otherwise only the button matching isTailorId is enabled.
                val d = try {
                    val sp = a.getSharedPreferences("data", Context.MODE_PRIVATE)
                    Gson().fromJson(sp.getString("sound_config", null), DeviceSettingsRequest::class.java)
                } catch (e: JsonSyntaxException) { null }
                val x = if (d != null) 1 else 0
                a.setEnabledAlpha(
                    a.presetSaveButton,
                    !s && x != 0
                )
                a.setEnabledAlpha(
                    a.tailorSaveButton,
                    s && x != 0
                )
                val errorCode = r.errorMessage
                if (errorCode != 0) {
                    AppUtils.showErrorDialog(a, errorCode)
                } else {
                    val code = r.shareCode
                    // A null or empty share code with showAlways set saves the current sound
                    // config and opens the share dialog with false; any other success shows the QR
                    // dialog.
                    if ((code == null || code.isEmpty()) && r.showAlways) {
                        val newD = a.buildSoundConfig()
                        val sp = a.getSharedPreferences("data", Context.MODE_PRIVATE)
                        val e = sp.edit()
                        e.putString("sound_config", Gson().toJson(newD))
                        e.apply()
                        a.showShareDialog(false)
                    } else {
                        // The QR dialog receives band minimum, maximum and current gains converted
                        // to bytes, with the share code as deviceName.
                        val d = QrShareDialog()
                        d.activity = a
                        d.setMinGains(AppUtils.doublesToBytes(Equalizer2.bandMinimumGains))
                        d.setMaxGains(AppUtils.doublesToBytes(Equalizer2.bandMaximumGains))
                        d.setCurrentGains(AppUtils.doublesToBytes(a.equalizer.currentGains))
                        d.deviceName = r.shareCode
                        d.show(a.supportFragmentManager, "EqualizerQRShareDialog")
                    }
                }
            }
            else -> {
                val v = target as LeftMenuView
                val r = result as FirmwareResponse
                // Only a successful response updates the stored device state: the state for the
                // menu's device address is read, filled from the response by copyAppInfo, written
                // back, and then the views are refreshed.
                if (r.isSuccess()) {
                    val ds = DeviceStore(v.context)
                    val da = ds.getDeviceState(v.device.address)
                    AppUtils.copyAppInfo(da, r)
                    ds.setDeviceState(v.device.address, da)
                    v.refreshViews()
                }
            }
        }
    }
}
