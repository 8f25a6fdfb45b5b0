/*
 * Click handler for two DevicePrimaryActivity buttons, chosen by kind, and each branch acts only
 * when isFullyVisible accepts its button. Kind 0 asks for confirmation before rerunning rennorio.
 * Every other kind restores the original tailor gains and applies preset tag -1001.
 */
package app.listeners2;

import android.view.View;

import com.dorrotia.controlapp.DevicePrimaryActivity;
import ui.dialogs.RennorioRedoDialog;

public final class DevicePrimaryClickListener implements View.OnClickListener {
    private final int kind;
    private final DevicePrimaryActivity activity;

    public DevicePrimaryClickListener(DevicePrimaryActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                DevicePrimaryActivity activity = this.activity;
                // A tap while isFullyVisible rejects the button does nothing, and no dialog is
                // created.
                if (activity.isFullyVisible(activity.redoRennorioButton)) {
                    RennorioRedoDialog rennorioRedoDialog = new RennorioRedoDialog();
                    // Confirming runs DevicePrimaryListener kind 7, which starts rennorio.
                    rennorioRedoDialog.resultListener = new DevicePrimaryListener(activity, 7);
                    rennorioRedoDialog.show(activity.getSupportFragmentManager(), "RennorioRedoDialog");
                    return;
                }
                return;
            }
            default: {
                DevicePrimaryActivity activity3 = this.activity;
                if (activity3.isFullyVisible(activity3.revertToDefaultButton)) {
                    // The restore happens before applyPreset(-1001), so the preset is applied
                    // after the tailor data has been reset. DevicePrimaryDialogListener treats
                    // this same tag specially when it is selected without tailor gains.
                    activity3.equalizer.restoreOriginalTailor(activity3);
                    activity3.applyPreset(-1001);
                    return;
                }
                return;
            }
        }
    }
}
