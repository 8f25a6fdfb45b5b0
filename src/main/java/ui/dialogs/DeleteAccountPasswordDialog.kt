/*
 * Asks for the password before deletion. It supplies its layout to BaseDialog and wires the
 * buttons. The confirm handler gets the EditText so that it can read what was typed. Cancel goes
 * to ViewClickListener with tag 24.
 */
package ui.dialogs

import android.view.View
import android.widget.EditText
import dialog.BaseDialog
import handlers.ViewClickListener
import app.listeners2.ClickDispatcher
import com.dorrotia.controlapp.R

class DeleteAccountPasswordDialog : BaseDialog() {
    var passwordListener : BaseDialog.DialogTextResultListener? = null
    override fun getLayoutId(): Int =
        R.layout.dialog_delete_account_password

    override fun setupButtons() {
        // contentView must already hold the inflated layout when BaseDialog calls this.
        val editView = contentView.findViewById<EditText>(R.id.nameEditText)
        contentView.findViewById<View>(R.id.confirmButton).setOnClickListener(ClickDispatcher(this, 3, editView))
        contentView.findViewById<View>(R.id.cancelButton).setOnClickListener(ViewClickListener(24, this))
    }

    companion object {
        val DEFAULT_FLAGS: Int = 0
    }
}
