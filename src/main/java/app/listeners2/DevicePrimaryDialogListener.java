/*
 * Serves several callback roles for DevicePrimaryActivity, and kind chooses the behaviour inside
 * each role. A text result renames a custom preset: kinds 0 and 4 name slot 1, and kind 3 names
 * the current preset. For any other kind the text is scanned as a share code. Dropdown selection
 * applies the chosen preset regardless of kind. execute either opens the QR scanner or shares the
 * equalizer.
 */
package app.listeners2;

import android.content.Intent;

import dropdown.DropdownButton;
import com.dorrotia.controlapp.DevicePrimaryActivity;
import com.dorrotia.controlapp.equalizersharing.EqualizerQRScanActivity;
import com.dorrotia.controlapp.ui.GamingModeSwitch;
import dialog.BaseDialog;

public final class DevicePrimaryDialogListener implements BaseDialog.DialogTextResultListener, GamingModeSwitch.OnTintChangeListener, DropdownButton.OnSelectListener, BaseDialog.BandTask {
    private final int kind;
    public final DevicePrimaryActivity activity;

    public DevicePrimaryDialogListener(DevicePrimaryActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onTextResult(String name) {
        switch (this.kind) {
            case 0:
                DevicePrimaryActivity activity2 = this.activity;
                activity2.equalizer.setCustomName(1, activity2, name);
                DropdownButton dropdownButton = activity2.presetDropdownButton;
                // Sets the tag the dropdown already has, so the selection stays the same. Every
                // rename in this class and in DevicePrimaryListener ends this way.
                dropdownButton.setSelectedTag(dropdownButton.getSelectedTag());
                return;
            case 3:
                DevicePrimaryActivity activity6 = this.activity;
                // An empty name is ignored here, so the current preset keeps its old name. Kinds 0
                // and 4 have no such check.
                if (name.length() != 0) {
                    activity6.equalizer.setCurrentName(activity6, name);
                    DropdownButton dropdownButton5 = activity6.presetDropdownButton;
                    dropdownButton5.setSelectedTag(dropdownButton5.getSelectedTag());
                    return;
                }
                return;
            case 4:
                DevicePrimaryActivity activity5 = this.activity;
                activity5.equalizer.setCustomName(1, activity5, name);
                DropdownButton dropdownButton4 = activity5.presetDropdownButton;
                dropdownButton4.setSelectedTag(dropdownButton4.getSelectedTag());
                return;
            // Reached by kind 7, which the share-code entry dialog uses, so the typed text is
            // passed on as a share code.
            default:
                DevicePrimaryActivity activity = this.activity;
                activity.scanShareCode(name);
                return;
        }
    }

    @Override
    public final void onSelectionChanged() {
        DevicePrimaryActivity activity = this.activity;
        int tag = activity.presetDropdownButton.getSelectedTag();
        // If tag -1001 is picked with no tailor gains, the dropdown goes back to the previous tag
        // and rennorio starts in its place.
        if (tag == -1001 && !activity.equalizer.hasTailorGains()) {
            DropdownButton dropdownButton = activity.presetDropdownButton;
            dropdownButton.setSelectedTag(dropdownButton.previousSelectedTag);
            activity.startRennorio();
            return;
        }
        activity.applyPreset(tag);
    }

    @Override
    public final void execute() {
        switch (this.kind) {
            case 5: {
                DevicePrimaryActivity activity = this.activity;
                // Request code 1 identifies the scanner's result when it returns to the activity.
                activity.startActivityForResult(new Intent(activity, EqualizerQRScanActivity.class), 1);
                return;
            }
            default: {
                // Reached by kind 6 from the share dialog's share button.
                DevicePrimaryActivity activity2 = this.activity;
                activity2.shareEqualizer(true);
                return;
            }
        }
    }
}
