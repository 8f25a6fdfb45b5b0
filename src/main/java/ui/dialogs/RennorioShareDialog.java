/*
 * Three-button dialog built on BaseDialog. Scan and share clicks go to a ShareDialogClickListener
 * tagged SCAN_CODE_BUTTON or SHARE_BUTTON, while the paste button closes the dialog itself and
 * then runs noListener.
 */
package ui.dialogs;

import android.widget.Button;

import dialog.BaseDialog;

import com.dorrotia.controlapp.R;

public class RennorioShareDialog extends BaseDialog {

    public static final int DEFAULT_RESULT = 0;

    static final int SCAN_CODE_BUTTON = 0;
    static final int SHARE_BUTTON = 1;

    /**
     * Any of these may be null, in which case its button only closes the dialog. yesListener
     * serves the scan button and shareListener the share button.
     */
    public BandTask yesListener;
    public BandTask noListener;
    public BandTask shareListener;

    @Override
    public final void setupButtons() {
        ((Button)contentView.findViewById(R.id.scanButton)).setOnClickListener(new ShareDialogClickListener(this, SCAN_CODE_BUTTON));
        ((Button)contentView.findViewById(R.id.pasteButton)).setOnClickListener(v -> {
            dismiss();
            if (noListener != null)
                noListener.execute();
        });
        ((Button)contentView.findViewById(R.id.shareButton)).setOnClickListener(new ShareDialogClickListener(this, SHARE_BUTTON));
    }

    @Override
    public final int getLayoutId() {
        return R.layout.dialog_rennorio_share;
    }

}
