/*
 * Click handler for one LeftMenuView row, chosen by the index given at construction. The actions
 * are finishing the host activity, opening device registration, opening the software update
 * screen, or logging out. Logging out asks for confirmation only when a stored user has an email.
 */
package ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorrotia.controlapp.DevicePrimaryActivity;
import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.RegisterDeviceExternalActivity;
import com.dorrotia.controlapp.UpdateSoftwareActivity;

import app.model2.UserProfile;

public final class SettingsMenuClickListener implements View.OnClickListener {

    public final int index;
    public final LeftMenuView settingsFragment;

    public SettingsMenuClickListener(LeftMenuView settingsFragment, int index) {
        this.index = index;
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final void onClick(View v) {
        switch (index) {
            case 0:
                ((DevicePrimaryActivity) settingsFragment.getContext()).finish();
                break;
            case 1:
                settingsFragment.launchActivity(new Intent(settingsFragment.getContext(), RegisterDeviceExternalActivity.class));
                break;
            case 2:
                // With no device the click does nothing. Otherwise the update screen gets the
                // device's address string and the updateAvailable flag as extras.
                if (settingsFragment.device != null) {
                    Intent intent = new Intent(settingsFragment.getContext(), UpdateSoftwareActivity.class);
                    intent.putExtra("device", settingsFragment.device.getAddressString());
                    intent.putExtra("updateAvailable", settingsFragment.updateAvailable);
                    settingsFragment.launchActivity(intent);
                }
                break;
            // Any index other than 0 to 2, negative ones included, leads to logging out.
            default: {
                Context context = settingsFragment.getContext();
                UserProfile user = null;
                try {
                    // Reads the stored user JSON from the preferences file "data" (mode 0 is
                    // MODE_PRIVATE). A missing key gives null, and Gson returns null for null
                    // input, so user stays null.
                    String json = context.getSharedPreferences("data", 0).getString("user", null);
                    user = new Gson().fromJson(json, UserProfile.class);
                } catch (JsonSyntaxException e) {
                    // A malformed stored user is treated as no user.
                }
                // A stored profile without an email also leads to the login screen.
                if (user != null && user.getEmail() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(settingsFragment.getContext());
                    builder.setTitle(R.string.log_out);
                    builder.setMessage(R.string.log_out_confirm);
                    // logOut runs only on confirm; the null passed to setNegativeButton means that
                    // button calls no listener.
                    builder.setPositiveButton(R.string.confirm, (dialog, which) -> settingsFragment.logOut());
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.create().show();
                } else {
                    // Without a stored user that has an email, logOut runs straight away with no
                    // dialog.
                    settingsFragment.logOut();
                }
                break;
            }
        }
    }
}
