/*
 * Click handler for LeftMenuView, with its action fixed by actionId at construction. 0 hides the
 * menu, 1 opens EditMemberDataActivity, 2 opens ForgeManualActivity, and any other value hides the
 * menu and then reports sign-out. Activities are started through startActivityDelayed.
 */
package app.forge

import android.content.Intent
import android.view.View
import com.dorrotia.controlapp.EditMemberDataActivity
import com.dorrotia.controlapp.forge.ForgeManualActivity
import com.dorrotia.controlapp.forge.LeftMenuView

class ForgeManualClickListener(
    private val fragment: LeftMenuView,
    private val actionId: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (actionId) {
            0 -> {
                fragment.hideMenu(true)
            }
            1 -> {
                fragment.startActivityDelayed(
                    Intent(fragment.context, EditMemberDataActivity::class.java))
            }
            2 -> {
                val intent = Intent(fragment.context, ForgeManualActivity::class.java)
                // When the menu holds no device, isHighLevel defaults to true.
                intent.putExtra("isHighLevel", fragment.device?.isHighLevel ?: true)
                fragment.startActivityDelayed(intent)
            }
            else -> {
                // The menu is hidden first; a null listener skips only the onSignOut call.
                fragment.hideMenu(true)
                fragment.listener?.onSignOut()
            }
        }
    }
}
