/*
 * Dialog offering two custom presets by name, each with a select button and an edit button. Edit
 * buttons pass their name view to ClickHandler, and showRenameDialog opens a
 * RenameCustomPresetDialog prefilled with that view's current text, routing its result through a
 * DispatchingCallback that also holds the view and a select callback. Cancelling runs
 * cancelListener when one is set.
 */
package ui.dialogs;

import android.content.DialogInterface;
import android.widget.TextView;

import app.listeners.ClickDispatcher;
import app.tasks.BaseActivity;
import com.dorrotia.controlapp.R;
import dialog.BaseDialog;
import ui.callback.DispatchingCallback;
import ui.listeners.ClickHandler;
import handlers.ViewClickListener;

public class SelectCustomPresetDialog extends BaseDialog {

    public static final int defaultValue = 0;

    /**
     * Supplies the fragment manager for the rename dialog, so it must be set before
     * showRenameDialog runs.
     */
    public BaseActivity presets;

    public String preset1Name;
    public String preset2Name;

    public DialogTextResultListener renameCallback1;
    public DialogTextResultListener renameCallback2;

    public BandTask selectCallback1;
    public BandTask selectCallback2;

    /** Run when the dialog is cancelled without a choice. */
    public BandTask cancelListener;

    @Override
    public final int getLayoutId() {
        return R.layout.dialog_select_custom_preset;
    }

    @Override
    public final void setupButtons() {
        final TextView name1TextView = (TextView) contentView.findViewById(R.id.name1TextView);
        // A null name displays as empty text.
        name1TextView.setText(preset1Name);
        final TextView name2TextView = (TextView) contentView.findViewById(R.id.name2TextView);
        name2TextView.setText(preset2Name);

        contentView.findViewById(R.id.editName1Button).setOnClickListener(new ClickHandler(this, name1TextView, 3));
        contentView.findViewById(R.id.editName2Button).setOnClickListener(new ClickHandler(this, name2TextView, 4));
        contentView.findViewById(R.id.preset1Button).setOnClickListener(new ViewClickListener(26, this));
        contentView.findViewById(R.id.preset2Button).setOnClickListener(new ClickDispatcher(22, this));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Base cancel handling runs first; a null cancelListener is simply skipped.
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.execute();
        }
    }

    public final void showRenameDialog(TextView textView, BandTask selectCallback) {
        RenameCustomPresetDialog fragment = new RenameCustomPresetDialog();
        // The rename dialog starts from whatever text the view shows at the moment the edit button
        // is pressed.
        fragment.presetName = textView.getText().toString();
        fragment.renameCallback = new DispatchingCallback(textView, 18, selectCallback);
        fragment.show(presets.getSupportFragmentManager(),
                "RenameCustomPresetDialog");
    }

}
