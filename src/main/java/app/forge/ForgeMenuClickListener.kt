/*
 * Click handler for LeftMenuView entries, with the entry fixed by actionId at construction. 0
 * tells the listener the menu is hidden, 1 opens RegisterDeviceExternalActivity, and 2 opens
 * ForgeUpdateSoftwareActivity carrying the updateAvailable flag. Any other value logs out: it asks
 * for confirmation only if the stored profile has an email, and otherwise signs out at once.
 */
package app.forge

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.listeners2.DialogActionListener
import app.model2.UserProfile
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.RegisterDeviceExternalActivity
import com.dorrotia.controlapp.forge.ForgeUpdateSoftwareActivity
import com.dorrotia.controlapp.forge.LeftMenuView

class ForgeMenuClickListener(
    private val fragment: LeftMenuView,
    private val actionId: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (actionId) {
            0 -> {
                fragment.listener?.onMenuHidden()
            }
            1 -> {
                fragment.startActivityDelayed(Intent(fragment.context, RegisterDeviceExternalActivity::class.java))
            }
            2 -> {
                val intent = Intent(fragment.context, ForgeUpdateSoftwareActivity::class.java)
                intent.putExtra("updateAvailable", fragment.updateAvailable)
                fragment.startActivityDelayed(intent)
            }
            else -> {
                // The profile is JSON stored under "user" in the private "data" preferences. A
                // missing key and malformed JSON both give null, and so both lead to an immediate
                // sign-out.
                val user = try {
                    fragment.context
                        .getSharedPreferences("data", android.content.Context.MODE_PRIVATE)
                        .getString("user", null)
                        ?.let { Gson().fromJson(it, UserProfile::class.java) }
                } catch (e: JsonSyntaxException) {
                    null
                }
                // A null profile and a profile with a null email both skip the dialog.
                if (user != null && user.email != null) {
                    val builder = AlertDialog.Builder(fragment.context)
                    builder.setTitle(R.string.log_out)
                    builder.setMessage(R.string.log_out_confirm)
                    // The confirm tap goes to DialogActionListener along with code 3 and the menu.
                    // Cancel has no listener, so it only closes the dialog.
                    builder.setPositiveButton(R.string.confirm, DialogActionListener(3, fragment))
                    builder.setNegativeButton(R.string.cancel, null)
                    builder.create().show()
                } else {
                    fragment.signOut()
                }
            }
        }
    }
}
