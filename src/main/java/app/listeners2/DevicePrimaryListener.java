/*
 * Multi-role callback for DevicePrimaryActivity. It reacts to equalizer band edits, renames custom
 * preset slot 0, and runs dialog tasks chosen by kind. A band change is routed by the current
 * preset: an unnamed custom preset takes the change and then asks for a name, and a named custom
 * or tailor preset takes it directly. Any other preset cancels the drag and offers a choice of
 * custom slots. An applied change is sent to the device, stored in the equalizer, and saved as
 * JSON under "sound_config" in the "data" preferences, which DevicePrimaryButtonListener reads for
 * upload.
 */
package app.listeners2;

import android.content.SharedPreferences;
import android.view.MotionEvent;

import com.google.gson.Gson;
import com.dorrotia.controlapp.DevicePrimaryActivity;
import com.dorrotia.controlapp.ui.BandSliderView;
import com.dorrotia.controlapp.ui.EqualizerView;
import com.dorrotia.controlapp.ui.GamingModeSwitch;
import com.dorrotia.controlapp.ui.SurroundSwitch;

import dropdown.DropdownButton;
import app.model.DeviceSettingsRequest;
import app.model2.Equalizer;
import dialog.BaseDialog;
import ui.dialogs.RenameCustomPresetDialog;
import ui.dialogs.SelectCustomPresetDialog;
import ui.dialogs.ShareCodeDialog;

public final class DevicePrimaryListener implements BaseDialog.DialogTextResultListener, GamingModeSwitch.OnCheckListener, EqualizerView.OnChangeListener, SurroundSwitch.OnChangeListener, BaseDialog.BandTask {
    private final int kind;
    public final DevicePrimaryActivity activity;

    public DevicePrimaryListener(DevicePrimaryActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onTextResult(String name) {
        // Both branches are identical, so every kind renames custom slot 0, while
        // DevicePrimaryDialogListener kinds 0 and 4 rename slot 1.
        switch (this.kind) {
            case 0: {
                DevicePrimaryActivity activity = this.activity;
                activity.equalizer.setCustomName(0, activity, name);
                DropdownButton dropdownButton = activity.presetDropdownButton;
                dropdownButton.setSelectedTag(dropdownButton.getSelectedTag());
                return;
            }
            default: {
                DevicePrimaryActivity activity = this.activity;
                activity.equalizer.setCustomName(0, activity, name);
                DropdownButton dropdownButton2 = activity.presetDropdownButton;
                dropdownButton2.setSelectedTag(dropdownButton2.getSelectedTag());
                return;
            }
        }
    }

    @Override
    public final void onChanged(int bandIndex, int gain) {
        final DevicePrimaryActivity activity = this.activity;
        final int j = bandIndex;
        final int i = gain;
        // This check comes first because the next branch would also match custom presets. The
        // order makes unnamed custom presets go through the rename prompt.
        if (activity.equalizer.isCustomPreset() && !activity.equalizer.hasCustomName()) {
            // The gain is narrowed to a byte, so ints outside -128..127 wrap; for example, 130
            // becomes -126.
            activity.device.bands[bandIndex].gain = (byte) gain;
            activity.device.sendEqualizer();
            Equalizer equalizer = activity.equalizer;
            equalizer.setGain(activity, j, (byte) i);
            DeviceSettingsRequest buildSoundConfig = activity.buildSoundConfig();
            SharedPreferences.Editor edit = activity.getSharedPreferences("data", 0).edit();
            edit.putString("sound_config", new Gson().toJson(buildSoundConfig));
            // apply() writes in the background. The stored snapshot is what the save button later
            // uploads.
            edit.apply();
            // Marks the save button active. DevicePrimaryButtonListener kind 0 uploads the config
            // and turns the button off again.
            activity.setEnabledAlpha(activity.saveEqualizerButton, true);
            for (BandSliderView bandSliderView : activity.equalizerView.sliders) {
                // Action 3 is MotionEvent.ACTION_CANCEL, sent to each slider to end any drag in
                // progress before the dialog opens.
                bandSliderView.onTouchEvent(MotionEvent.obtain(0, 0, 3, 0.0f, 0.0f, 0));
            }
            RenameCustomPresetDialog renameCustomPresetDialog = new RenameCustomPresetDialog();
            renameCustomPresetDialog.presetName = equalizer.getCurrentName(activity);
            // The typed name goes to DevicePrimaryDialogListener kind 3, which ignores an empty
            // name.
            renameCustomPresetDialog.renameCallback = new DevicePrimaryDialogListener(activity, 3);
            renameCustomPresetDialog.show(activity.getSupportFragmentManager(), "RenameCustomPresetDialog");
        } else if (activity.equalizer.isCustomPreset() || activity.equalizer.isTailorPreset()) {
            activity.device.bands[bandIndex].gain = (byte) gain;
            activity.device.sendEqualizer();
            activity.equalizer.setGain(activity, j, (byte) i);
            DeviceSettingsRequest buildSoundConfig2 = activity.buildSoundConfig();
            SharedPreferences.Editor edit2 = activity.getSharedPreferences("data", 0).edit();
            edit2.putString("sound_config", new Gson().toJson(buildSoundConfig2));
            edit2.apply();
            activity.setEnabledAlpha(activity.saveEqualizerButton, true);
        } else {
            // Any other preset is not edited in place: the drag is cancelled and the user picks a
            // custom slot instead.
            for (BandSliderView bandSliderView2 : activity.equalizerView.sliders) {
                bandSliderView2.onTouchEvent(MotionEvent.obtain(0, 0, 3, 0.0f, 0.0f, 0));
            }
            SelectCustomPresetDialog selectCustomPresetDialog = new SelectCustomPresetDialog();
            selectCustomPresetDialog.presets = activity;
            selectCustomPresetDialog.preset1Name = activity.equalizer.getCustomName(activity, 0);
            selectCustomPresetDialog.preset2Name = activity.equalizer.getCustomName(activity, 1);
            // Renaming slot 0 comes back here as kind 4 through the default rename branch. Slot 1
            // goes to DevicePrimaryDialogListener kind 4.
            selectCustomPresetDialog.renameCallback1 = new DevicePrimaryListener(activity, 4);
            selectCustomPresetDialog.renameCallback2 = new DevicePrimaryDialogListener(activity, 4);
            // Each select callback receives the activity plus the edited band index and gain
            // captured in j and i.
            selectCustomPresetDialog.selectCallback1 = new BandGainTask(activity, j, i, 0);
            selectCustomPresetDialog.selectCallback2 = new BandGainAltTask(activity, j, i, 0);
            // Cancelling runs kind 5 below, which sets every slider back to the equalizer's
            // current gains.
            selectCustomPresetDialog.cancelListener = new DevicePrimaryListener(activity, 5);
            selectCustomPresetDialog.show(activity.getSupportFragmentManager(), "SelectCustomPresetDialog");
        }
    }

    @Override
    public final void execute() {
        switch (this.kind) {
            case 5: {
                DevicePrimaryActivity activity8 = this.activity;
                byte[] currentGains = activity8.equalizer.getCurrentGains();
                // Exactly ten bands are copied, so a gains array shorter than 10 throws
                // ArrayIndexOutOfBoundsException.
                for (int i = 0; i < 10; i++) {
                    activity8.equalizerView.setBandValue(i, currentGains[i]);
                }
                return;
            }
            case 6: {
                DevicePrimaryActivity activity7 = this.activity;
                ShareCodeDialog shareCodeDialog = new ShareCodeDialog();
                // The entered code reaches DevicePrimaryDialogListener kind 7, whose text branch
                // calls scanShareCode.
                shareCodeDialog.shareCodeListener = new DevicePrimaryDialogListener(activity7, 7);
                shareCodeDialog.show(activity7.getSupportFragmentManager(), "EnterEqualizerShareCodeDialog");
                return;
            }
            // This covers every other kind, for example 7 from the rennorio redo dialog.
            default: {
                DevicePrimaryActivity activity6 = this.activity;
                activity6.startRennorio();
                return;
            }
        }
    }
}
