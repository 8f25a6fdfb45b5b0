/*
 * Runs the account deletion flow. deleteAccount reads the stored user, shows a confirmation dialog
 * and, on confirm, a password dialog whose listener carries this runner, tag 17 and the user's
 * email. run3 issues the "user_deletion" request. It then dismisses the progress dialog on the
 * main thread and shows either a success dialog, after wiping the stored user, or an error dialog.
 * The runner is a CoroutineScope backed by MainScope.
 */
package ui.dialogs

import android.app.ProgressDialog
import android.content.Context
import androidx.fragment.app.FragmentManager
import app.callback.MultiDispatchListener
import app.devices.DeviceStore
import app.function.NoArgFunction
import app.file.AppUtils
import app.model.AccountStatusResponse
import app.model.DeleteAccountRequest
import app.model2.UserProfile
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class DeleteAccountRunner(
    val context: Context,
    private val fragmentManager: FragmentManager) : CoroutineScope {

    /**
     * MainScope supplies the Main dispatcher with a supervisor job, and coroutineContext below
     * delegates to it.
     */
    private val scope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    fun deleteAccount() {
        val prefs = context.getSharedPreferences("data", Context.MODE_PRIVATE)
        val userJson = prefs.getString("user",null)
        // Gson returns null when there is no stored string, and malformed JSON is caught and
        // mapped to null as well.
        val user = try {
            Gson().fromJson(userJson,UserProfile::class.java)
        }
        catch (_ : JsonSyntaxException) {
            null
        }
        // With no stored user, unreadable JSON or no email, the method returns without showing any
        // dialog.
        val email = user?.email ?: return
        val dialog = DeleteAccountDialog()
        dialog.titleText = context.getString(R.string.dialog_delete_personal_data_confirm_title)
        dialog.messageText = context.getString(R.string.dialog_delete_personal_data_confirm_message)
        dialog.confirmText = context.getString(R.string.dialog_delete_personal_data_confirm_yes)
        dialog.cancelText = context.getString(R.string.dialog_delete_personal_data_confirm_no)
        dialog.onConfirm = NoArgFunction {
            val passDialog = DeleteAccountPasswordDialog()
            // The email read above travels with the listener so that the later request can name
            // the account.
            passDialog.passwordListener = MultiDispatchListener(this,17,email)
            passDialog.show(fragmentManager,null)
        }
        dialog.show(fragmentManager, "DeleteAccountDialog")
    }

    fun run3(scope: CoroutineScope, deleteRequest: DeleteAccountRequest, progressDialog: ProgressDialog) {
        // The call is obtained on the calling thread before the coroutine starts; the coroutine
        // only reads its outcome.
        val call = ApiClient(DeviceStore(context)).requestWithAuth(
            AccountStatusResponse::class.java,
            "user_deletion", deleteRequest, false)

        // Runs on Main because dismissing and showing dialogs must happen on the UI thread.
        scope.launch(Dispatchers.Main) {
            // Dismissed first, whatever the outcome.
            progressDialog.dismiss()
            val response = call
            if (response.isSuccess) {
                val dialog = DeleteAccountDialog()
                dialog.titleText = context.getString(R.string.dialog_delete_personal_data_done_title)
                dialog.messageText = context.getString(R.string.dialog_delete_personal_data_done_message)
                dialog.confirmText = context.getString(R.string.confirm)
                dialog.show(fragmentManager,null)
                // The stored user is cleared and then replaced with a blank UserProfile.
                val deviceStore = DeviceStore(context)
                deviceStore.clearUser()
                deviceStore.saveUser(UserProfile())
            }
            else {
                // The error text resource is chosen from the failed response.
                AppUtils.showErrorDialog(context, AppUtils.getErrorMessageResId(response))
            }
        }
    }
}
