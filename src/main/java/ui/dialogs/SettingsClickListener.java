/*
 * Click handler for one LeftMenuView row; the index fixed at construction selects which action the
 * click runs.
 */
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
        // Index 0 only closes the menu. Any index above 2 closes it and then starts a
        // DeleteAccountRunner.
        switch (index) {
            case 0:
                settingsFragment.close(true);
                break;
            case 1:
                // Indices 1 and 2 open their activities through launchActivity without closing the
                // menu first.
                settingsFragment.launchActivity(new Intent(settingsFragment.getContext(), EditMemberDataActivity.class));
                break;
            case 2:
                settingsFragment.launchActivity(new Intent(settingsFragment.getContext(), UserManualActivity.class));
                break;
            // Negative indices also land here, not only those above 2.
            default: {
                settingsFragment.close(true);
                // The menu's context must be a DevicePrimaryActivity, or this cast throws
                // ClassCastException.
                FragmentActivity activity = (DevicePrimaryActivity) settingsFragment.getContext();
                // The runner receives the activity and its support FragmentManager, and
                // deleteAccount starts right after the close request.
                new DeleteAccountRunner(activity, activity.getSupportFragmentManager()).deleteAccount();
                break;
            }
        }
    }
}
