/*
 * Handles ContextAsyncTask results for DevicePrimaryActivity. Kind 0 takes a scan result and
 * either shows its error or offers its gains as a custom preset. Any other kind removes the saved
 * "sound_config" preference when the Boolean result is true.
 */
package app.listeners2;

import android.content.SharedPreferences;

import com.dorrotia.controlapp.DevicePrimaryActivity;

import app.file.AppUtils;

public final class SoundConfigCallback implements app.file.ContextAsyncTask.ResultCallback{
    private final int kind;
    private final DevicePrimaryActivity activity;

    public SoundConfigCallback(DevicePrimaryActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onResult(Object result) {
        switch (this.kind) {
            case 0: {
                DevicePrimaryActivity.ScanResult2 scanResult2 = (DevicePrimaryActivity.ScanResult2) result;
                final DevicePrimaryActivity activity = this.activity;
                // A non-zero errorMessageId is a string resource id, and in that case the gains
                // are not used.
                if (scanResult2.errorMessageId != 0) {
                    AppUtils.showErrorDialog(activity, scanResult2.errorMessageId);
                    return;
                } else {
                    activity.showCustomPresetDialog(scanResult2.gains);
                    return;
                }
            }
            default: {
                // A null result would throw on unboxing.
                Boolean bool = (Boolean) result;
                final DevicePrimaryActivity activity3 = this.activity;
                if (bool.booleanValue()) {
                    SharedPreferences.Editor edit = activity3.getSharedPreferences("data", 0).edit();
                    // Without the key, DevicePrimaryButtonListener uploads null and
                    // DevicePrimaryResultHandler leaves the save button inactive.
                    edit.remove("sound_config");
                    edit.apply();
                    return;
                }
                return;
            }
        }
    }
}
