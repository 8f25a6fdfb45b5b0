/*
 * Handles two kinds of ContextAsyncTask results for DevicePrimaryActivity. Kind 0 takes a
 * FirmwareResponse and merges it into the device's stored firmware state. It then schedules the
 * next check and, if an update run is waiting and either side has a code, opens the firmware
 * update screen. Every other kind takes a ShareResult. It first sets the save button from whether
 * a saved sound config can be read, then shows an error, shows the QR share dialog, or saves the
 * current config and retries sharing.
 */
package app.listeners2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorrotia.controlapp.DevicePrimaryActivity;
import com.dorrotia.controlapp.UpdateFirmware1Activity;

import app.devices.DeviceStore;
import app.file.AppUtils;
import app.file.ContextAsyncTask;
import app.model.DeviceSettingsRequest;
import app.model.FirmwareResponse;
import app.model2.DeviceSettings;
import app.model2.Equalizer;
import listeners.QrShareDialog;

public final class DevicePrimaryResultHandler implements ContextAsyncTask.ResultCallback {
    private final int kind;
    private final DevicePrimaryActivity activity;

    public DevicePrimaryResultHandler(DevicePrimaryActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onResult(Object result) {
        switch (this.kind) {
            case 0: {
                FirmwareResponse response = (FirmwareResponse) result;
                final DevicePrimaryActivity activity = this.activity;
                // A failed response is dropped silently, and the stored state and next-check
                // schedule stay as they were.
                if (!response.isSuccess()) {
                    return;
                }
                DeviceStore deviceStore = new DeviceStore(activity);
                // State is keyed by the device's address string, and it is read, changed and
                // written back under that same key.
                DeviceSettings.FirmwareInfo firmwareInfo = deviceStore.getDeviceState(activity.device.getAddressString());
                AppUtils.copyAppInfo(firmwareInfo, response);
                firmwareInfo.scheduleNextCheck();
                deviceStore.setDeviceState(activity.device.getAddressString(), firmwareInfo);
                // Acts only when an update was requested and at least one of the left or right
                // codes is set.
                if (activity.firmwareUpdateRunning && (firmwareInfo.getCodeLeft() != null || firmwareInfo.getCodeRight() != null)) {
                    // The flag is cleared before the activity starts, so a later result does not
                    // open the update screen a second time while the flag stays false.
                    activity.firmwareUpdateRunning = false;
                    Intent intent = new Intent(activity, UpdateFirmware1Activity.class);
                    intent.putExtra("device", activity.device.getAddressString());
                    intent.putExtra("updateAvailable", true);
                    activity.startActivity(intent);
                    return;
                }
                return;
            }
            default: {
                DevicePrimaryActivity.ShareResult shareResult = (DevicePrimaryActivity.ShareResult) result;
                final DevicePrimaryActivity activity4 = this.activity;
                View saveEqualizerButton = activity4.saveEqualizerButton;
                DeviceSettingsRequest savedConfig = null;
                try {
                    String json = activity4.getSharedPreferences("data", 0).getString("sound_config", null);
                    savedConfig = new Gson().fromJson(json, DeviceSettingsRequest.class);
                } catch (JsonSyntaxException e) {
                }
                // The save button is active only while a readable saved config exists. Malformed
                // JSON and a missing key both leave it inactive.
                activity4.setEnabledAlpha(saveEqualizerButton, savedConfig != null);
                if (shareResult.errorMessageId != 0) {
                    AppUtils.showErrorDialog(activity4, shareResult.errorMessageId);
                    return;
                } else if (!(shareResult.shareCode == null || shareResult.shareCode.length() == 0) || !shareResult.isCustomized) {
                    QrShareDialog qrShareDialog = new QrShareDialog();
                    qrShareDialog.activity = activity4;
                    qrShareDialog.setMinGains(Equalizer.BAND_MINIMUM_GAINS);
                    qrShareDialog.setMaxGains(Equalizer.BAND_MAXIMUM_GAINS);
                    qrShareDialog.setCurrentGains(activity4.equalizer.getCurrentGains());
                    // The share code goes into deviceName and may be null or empty when the result
                    // is not customized.
                    qrShareDialog.deviceName = shareResult.shareCode;
                    qrShareDialog.show(activity4.getSupportFragmentManager(), "EqualizerQRShareDialog");
                    return;
                } else {
                    DeviceSettingsRequest buildSoundConfig = activity4.buildSoundConfig();
                    SharedPreferences.Editor edit = activity4.getSharedPreferences("data", 0).edit();
                    edit.putString("sound_config", new Gson().toJson(buildSoundConfig));
                    edit.apply();
                    // The current config is saved first, then sharing is retried with false,
                    // whereas the share dialog's button passes true.
                    activity4.shareEqualizer(false);
                    return;
                }
            }
        }
    }
}
