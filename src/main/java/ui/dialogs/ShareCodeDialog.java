/*
 * Dialog built on BaseDialog for entering an equalizer share code. The confirm button hands the
 * dialog, its EditText and 1 to a ClickHandler, and the cancel button goes to a ClickDispatcher
 * built with 18 and the dialog.
 */
package ui.dialogs;

import android.widget.EditText;

import app.listeners.ClickDispatcher;
import dialog.BaseDialog;
import ui.listeners.ClickHandler;

import com.dorrotia.controlapp.R;

public class ShareCodeDialog extends BaseDialog {

    public static final int DEFAULT_RESULT = 0;

    public DialogTextResultListener shareCodeListener;

    @Override
    public final void setupButtons() {
        // The EditText is found once here and passed to the confirm button's handler.
        EditText editText = (EditText) contentView.findViewById(R.id.shareCodeEditText);

        contentView.findViewById(R.id.confirmButton).setOnClickListener(new ClickHandler(this, editText, 1));
        contentView.findViewById(R.id.cancelButton).setOnClickListener(new ClickDispatcher(18, this));
    }

    @Override
    public final int getLayoutId() {
        return R.layout.dialog_enter_equalizer_share_code;
    }

}
