/*
 * Routes view clicks by tag to one of five actions on the captured target and data:
 * accordion-style manual sections, a noise mode view, a password dialog, or a preset rename
 * dialog. Target and data swap roles between tags 0 and 1, so callers must pass them in the
 * matching order.
 */
package app.listeners2

import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.callback.MultiDispatchListener
import com.dorrotia.controlapp.UserManualActivity
import com.dorrotia.controlapp.forge.ForgeManualActivity
import com.dorrotia.controlapp.forge.soundeffect.ForgeLeakthroughModeButton
import com.dorrotia.controlapp.forge.soundeffect.ForgeSoundNoiseModeView
import ui.dialogs.DeleteAccountPasswordDialog
import ui.dialogs.SelectCustomPresetDialog

/**
 * ClickDispatcher: View.OnClickListener variant.
 *
 * Captured dependencies: 2 objects + 1 int.
 */
class ClickDispatcher(
    val target: Any,
    val tag: Int,
    val data: Any,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (tag) {
            0 -> {
                val a = target as UserManualActivity
                val s = data as UserManualActivity.ManualSection
                // Expanding a section collapses every other one, compared by identity, so
                // afterwards only the clicked section is expanded; collapsing touches only the
                // clicked one.
                if (s.expanded) UserManualActivity.setSectionExpanded(s, false)
                else {
                    UserManualActivity.setSectionExpanded(s, true)
                    a.manualSections.forEach { if (it !== s) UserManualActivity.setSectionExpanded(it, false) }
                }
            }
            1 -> {
                val s = target as ForgeManualActivity.Section
                val a = data as ForgeManualActivity
                if (s.expanded) a.setSectionExpanded(s, false)
                else {
                    a.setSectionExpanded(s, true)
                    a.sections.forEach { if (it !== s) a.setSectionExpanded(it, false) }
                }
            }
            2 -> (target as ForgeSoundNoiseModeView).mode = (data as ForgeLeakthroughModeButton).mode
            3 -> {
                val d = target as DeleteAccountPasswordDialog
                val et = data as EditText
                // The dialog is dismissed before the typed password goes to the listener; a null
                // listener means nothing is reported.
                d.dismiss()
                d.passwordListener?.onTextResult(et.text.toString())
            }
            else -> {
                val d = target as SelectCustomPresetDialog
                val textView = data as TextView
                // Tag 4 and any other value land here; the rename result is routed through
                // MultiDispatchListener with kind 18 and the same TextView.
                d.showRenameDialog(textView, MultiDispatchListener(d, 18, textView))
            }
        }
    }
}
