/*
 * Shows a dialog with a title, a message, a confirm button and an optional cancel button. The
 * caller sets its texts as properties before show(). Clicks on confirm go to ClickDispatcher with
 * tag 17, and clicks on cancel go to ViewClickListener with tag 23; both receive this dialog.
 */
package ui.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import handlers.ViewClickListener
import app.function.NoArgFunction
import app.listeners.ClickDispatcher
import com.dorrotia.controlapp.R

class DeleteAccountDialog : DialogFragment() {
    var titleText : String? = null
    var messageText : String? = null
    var confirmText : String? = null
    var cancelText : String? = null
    /**
     * DeleteAccountRunner sets this on the confirmation dialog to open the password step.
     */
    var onConfirm : NoArgFunction<Unit>? = null

    override fun onStart() {
        super.onStart()

        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_delete_account, container, false)

        // Clips the icon group's children to the outline of its background.
        view.findViewById<View>(R.id.icon_group).clipToOutline = true

        view.findViewById<TextView>(R.id.title_text_view).text = titleText
        view.findViewById<TextView>(R.id.message_text_view).text = messageText

        val confirmButton = view.findViewById<View>(R.id.confirm_button)
        confirmButton.setOnClickListener(ClickDispatcher(17,this))

        view.findViewById<TextView>(R.id.confirm_text_view).text = confirmText

        val cancelButton = view.findViewById<View>(R.id.cancel_button)
        // A null cancelText hides the cancel button entirely, as in the success dialog that
        // DeleteAccountRunner builds without one.
        if (cancelText == null) {
            cancelButton.visibility = View.GONE
        }
        else {
            cancelButton.setOnClickListener(ViewClickListener(23, this))
            view.findViewById<TextView>(R.id.cancel_text_view).text = cancelText
        }

        return view
    }

    companion object {
        val DEFAULT_FLAGS: Int = 0
    }
}
