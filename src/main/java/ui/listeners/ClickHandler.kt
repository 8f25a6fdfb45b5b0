/*
 * Handles clicks for several unrelated screens through one View.OnClickListener: the kind fixed at
 * construction picks a branch that casts context and target to that branch's types and acts on
 * them. Kind 0 copies a mode button's mode into the leakthrough view, kinds 1 and 2 close a text
 * dialog and pass on the field's text, and every other kind opens a preset rename dialog. A kind
 * paired with the wrong objects throws ClassCastException, but only when clicked.
 */
package ui.listeners

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dorrotia.controlapp.forge.soundeffect.ForgeLeakthroughModeButton
import com.dorrotia.controlapp.forge.soundeffect.ForgeSoundLeakthroughView
import ui.dialogs.RenameCustomPresetDialog
import ui.dialogs.SelectCustomPresetDialog
import ui.dialogs.ShareCodeDialog
import ui.callback.DispatchingCallback
import app.callback.MultiDispatchListener

// Shared click listener; `kind` selects which owner/target pair is handled.
class ClickHandler(
    private val context: Any,
    private val target: View,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val leakthroughView = context as ForgeSoundLeakthroughView
                val modeButton = target as ForgeLeakthroughModeButton
                leakthroughView.mode = modeButton.mode
            }
            1 -> {
                val dialog = context as ShareCodeDialog
                val editText = target as EditText
                dialog.dismiss()
                // The dialog is dismissed first; the trim strips leading and trailing characters
                // at or below space, control characters included, and a null listener skips
                // delivery.
                dialog.shareCodeListener?.onTextResult(editText.text.toString().trim { it <= ' ' })
            }
            2 -> {
                val dialog = context as RenameCustomPresetDialog
                val editText = target as EditText
                dialog.dismiss()
                dialog.renameCallback?.onTextResult(editText.text.toString().trim { it <= ' ' })
            }
            else -> {
                val dialog  = context as SelectCustomPresetDialog
                val textView = target as TextView
                // Any kind other than 0 to 2 lands here; the rename result replaces the clicked
                // cell's text and goes to the row's rename callback (kind 4: the second row).
                dialog.showRenameDialog(
                    textView,
                    if (kind == 4) MultiDispatchListener(dialog, 18, textView) else DispatchingCallback(dialog, 18, textView)
                )
            }
        }
    }
}
