/*
 * Click handler for two buttons on DevicePrimaryActivity, with the branch picked by kind. Kind 0
 * re-uploads the sound configuration last saved under "sound_config" in the "data" preferences,
 * then passes the save button to setEnabledAlpha with false. Any other kind opens the rennorio
 * share dialog and wires its three buttons to other listeners by kind number.
 */
package app.listeners2;

import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorrotia.controlapp.DevicePrimaryActivity;

import app.model.DeviceSettingsRequest;
import ui.dialogs.RennorioShareDialog;

public final class DevicePrimaryButtonListener implements View.OnClickListener {
    private final int kind;
    private final DevicePrimaryActivity activity;

    public DevicePrimaryButtonListener(DevicePrimaryActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                DevicePrimaryActivity activity4 = this.activity;
                // A tap counts only when isFullyVisible accepts the save button. After the upload
                // the button goes to setEnabledAlpha with false, and band edits in
                // DevicePrimaryListener pass true again.
                if (activity4.isFullyVisible(activity4.saveEqualizerButton)) {
                    DeviceSettingsRequest savedConfig = null;
                    try {
                        String json = activity4.getSharedPreferences("data", 0).getString("sound_config", null);
                        savedConfig = new Gson().fromJson(json, DeviceSettingsRequest.class);
                    } catch (JsonSyntaxException e) {
                    }
                    activity4.uploadSoundConfig(savedConfig);
                    activity4.setEnabledAlpha(activity4.saveEqualizerButton, false);
                    return;
                }
                return;
            }
            default: {
                DevicePrimaryActivity activity3 = this.activity;
                RennorioShareDialog rennorioShareDialog = new RennorioShareDialog();
                // Yes opens the QR scanner (dialog listener kind 5). No shows the share-code entry
                // dialog (DevicePrimaryListener kind 6). Share calls shareEqualizer(true) (dialog
                // listener kind 6).
                rennorioShareDialog.yesListener = new DevicePrimaryDialogListener(activity3, 5);
                rennorioShareDialog.noListener = new DevicePrimaryListener(activity3, 6);
                rennorioShareDialog.shareListener = new DevicePrimaryDialogListener(activity3, 6);
                rennorioShareDialog.show(activity3.getSupportFragmentManager(), "RennorioShareDialog");
                return;
            }
        }
    }
}
