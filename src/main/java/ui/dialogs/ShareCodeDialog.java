package ui.dialogs;

import android.widget.EditText;

import dialog.BaseDialog;

import com.dorrotia.controlapp.R;

public class ShareCodeDialog extends BaseDialog {

    public static final int DEFAULT_RESULT = 0;

    public DialogTextResultListener shareCodeListener;

    @Override
    public final void setupButtons() {
        EditText editText = (EditText) contentView.findViewById(R.id.shareCodeEditText);

        // The text is read when confirm is pressed, after dismiss(), and passed as entered
        // with no trimming or checks.
        contentView.findViewById(R.id.confirmButton).setOnClickListener(v -> {
            dismiss();
            if (shareCodeListener != null)
                shareCodeListener.onTextResult(editText.getText().toString());
        });
        contentView.findViewById(R.id.cancelButton).setOnClickListener(v -> dismiss());
    }

    @Override
    public final int getLayoutId() {
        return R.layout.dialog_enter_equalizer_share_code;
    }

}
