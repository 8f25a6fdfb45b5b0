/*
 * Click listener for the scan and share buttons of a RennorioShareDialog. The index set at
 * construction picks which of the dialog's listener fields runs after the dialog closes.
 */
package ui.dialogs;

import android.view.View;

public final class ShareDialogClickListener implements View.OnClickListener {
    /**
     * Compared against RennorioShareDialog.SCAN_CODE_BUTTON. The listener fields are read at click
     * time, and a null field means the click only closes the dialog.
     */
    public final int buttonIndex;
    public final RennorioShareDialog dialog;

    public ShareDialogClickListener(RennorioShareDialog dialog, int buttonIndex) {
        this.buttonIndex = buttonIndex;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Only SCAN_CODE_BUTTON runs yesListener. Every other index, SHARE_BUTTON included, runs
        // shareListener. Both call dismiss() first.
        switch (buttonIndex) {
            case RennorioShareDialog.SCAN_CODE_BUTTON: {
                dialog.dismiss();
                if (dialog.yesListener != null)
                    dialog.yesListener.execute();
                break;
            }
            default: {
                dialog.dismiss();
                if (dialog.shareListener != null)
                    dialog.shareListener.execute();
                break;
            }
        }
    }
}
