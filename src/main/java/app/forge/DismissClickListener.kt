package app.forge

import android.view.View

/**
 * Click listener of the side menus' shade (written for the build): it closes the menu that the
 * shade belongs to, kind 0 the Forge menu (forge.LeftMenuView), kind 1 the Aero menu
 * (ui.dialogs.LeftMenuView).
 */
class DismissClickListener(private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> (view.parent as com.dorrotia.controlapp.forge.LeftMenuView).hideMenu(true)
            else -> (view.parent as ui.dialogs.LeftMenuView).close(true)
        }
    }
}
