/*
 * Yes/no confirmation dialog built on BaseDialog with the abort layout. Yes closes the dialog and
 * then runs resultListener; no only closes it.
 */
package ui.dialogs;

import dialog.BaseDialog;

import com.dorrotia.controlapp.R;

public class RennorioAbortDialog extends BaseDialog {

    public static final int DEFAULT_RESULT = 0;

    /**
     * A public field that the click handler reads when yes is pressed, so a value set after
     * setupButtons still takes effect.
     */
    public BandTask resultListener;

    @Override
    public final void setupButtons() {
        // dismiss() runs before the listener. With no resultListener set, yes and no act
        // alike.
        contentView.findViewById(R.id.yesButton).setOnClickListener(v -> {
            dismiss();
            if (resultListener != null) {
                resultListener.execute();
            }
        });
        contentView.findViewById(R.id.noButton).setOnClickListener(v -> dismiss());
    }

    @Override
    public final int getLayoutId() {
        return R.layout.dialog_rennorio_abort;
    }

}
