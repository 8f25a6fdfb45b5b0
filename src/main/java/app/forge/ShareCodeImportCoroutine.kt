/*
 * Imports equalizer gains from a share code. It makes an authenticated request named
 * app_scan_share_code, then switches to the main dispatcher. There it dismisses the progress
 * dialog and either shows an error or passes the gains to showCustomPresetDialog. The dialog is
 * dismissed first on every path.
 */
package app.forge

import android.app.ProgressDialog
import app.devices.DeviceStore
import app.file.AppUtils
import app.model.EqSettingsResponse
import app.model.EqShareRequest
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.api.ApiClient
import com.dorrotia.controlapp.forge.ForgeEqualizerActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun shareCodeImportCoroutine(
    coroutine: CoroutineScope,
    device: DeviceStore,
    clientId: EqShareRequest,
    progress: ProgressDialog,
    activity: ForgeEqualizerActivity,
    keyClientId: ForgeEqualizerActivity
) {
    // The request runs on the calling thread; only the UI handling afterwards is launched on Main.
    val eqSettings = ApiClient(device)
        .requestWithAuth(EqSettingsResponse::class.java, "app_scan_share_code", clientId, true)
    coroutine.launch(Dispatchers.Main) {
        progress.dismiss()

        // The error text for a failed request comes from the response through
        // getErrorMessageResId.
        if (!eqSettings.isSuccess()) {
            AppUtils.showErrorDialog(activity, AppUtils.getErrorMessageResId(eqSettings))
            return@launch
        }

        val eqGains = eqSettings.getEqGains()
        // A successful response without gains is reported as an invalid share code.
        if (eqGains == null) {
            AppUtils.showErrorDialog(activity, R.string.error_message_invalid_share_code)
            return@launch
        }

        // Errors are shown on activity, while the preset dialog goes to keyClientId.
        keyClientId.showCustomPresetDialog(eqGains)
    }
}
