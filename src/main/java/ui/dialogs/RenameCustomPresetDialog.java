/*
 * Dialog for renaming a custom preset: setupButtons fills the name field from presetName and hands
 * that field, together with this dialog, to the confirm handler, while cancel gets its own
 * dispatcher.
 */
package ui.dialogs;

import android.widget.EditText;
import android.widget.TextView;

import app.listeners.ClickDispatcher;
import com.dorrotia.controlapp.R;
import dialog.BaseDialog;
import ui.listeners.ClickHandler;

public class RenameCustomPresetDialog extends BaseDialog {

    public static final int defaultValue = 0;

    public String presetName;
    public DialogTextResultListener renameCallback;

    @Override
    public final int getLayoutId() {
        return R.layout.dialog_rename_custom_preset;
    }

    @Override
    public final void setupButtons() {
        final TextView nameEditText = (EditText) contentView.findViewById(R.id.nameEditText);
        // A null presetName leaves the field empty.
        nameEditText.setText(presetName);
        contentView.findViewById(R.id.confirmButton).setOnClickListener(new ClickHandler(this, nameEditText, 2));
        contentView.findViewById(R.id.cancelButton).setOnClickListener(new ClickDispatcher(21, this));
    }

}
