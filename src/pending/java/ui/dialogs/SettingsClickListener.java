package ui.dialogs;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.dorrotia.controlapp.DevicePrimaryActivity;
import com.dorrotia.controlapp.EditMemberDataActivity;
import com.dorrotia.controlapp.UserManualActivity;

public final class SettingsClickListener implements View.OnClickListener {

    public final int index;
    public final LeftMenuView settingsFragment;

    public SettingsClickListener(LeftMenuView settingsFragment, int index) {
        this.index = index;
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final void onClick(View v) {
        // Index 0 only closes the menu. Any index above 2 closes it and then starts an
        // AccountDeleter.
        switch (index) {
            case 0:
                settingsFragment.close(true);
                break;
            case 1:
                settingsFragment.openActivity(new Intent(settingsFragment.getContext(), EditMemberDataActivity.class));
                break;
            case 2:
                settingsFragment.openActivity(new Intent(settingsFragment.getContext(), UserManualActivity.class));
                break;
            default: {
                settingsFragment.close(true);
                // hostActivity must be a DevicePrimaryActivity, or this cast throws
                // ClassCastException.
                FragmentActivity activity = (DevicePrimaryActivity) settingsFragment.hostActivity;
                new AccountDeleter(activity, activity.E()).start();
                break;
            }
        }
    }
}
