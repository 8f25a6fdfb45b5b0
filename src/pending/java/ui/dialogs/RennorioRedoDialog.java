package ui.dialogs;

import base.BaseDialog;

import com.dorrotia.controlapp.R;

public class RennorioRedoDialog extends BaseDialog {

    public static final int DEFAULT_RESULT = 0;

    public BandTask resultListener;

    @Override
    public final void setupButtons() {
        // X(false, false) runs before the listener. With no resultListener set, yes and no act
        // alike.
        contentView.findViewById(R.id.yesButton).setOnClickListener(v -> {
            X(false, false);
            if (resultListener != null) {
                resultListener.execute();
            }
        });
        contentView.findViewById(R.id.noButton).setOnClickListener(v -> X(false, false));
    }

    @Override
    public final int getLayoutId() {
        return R.layout.dialog_rennorio_redo;
    }

}
