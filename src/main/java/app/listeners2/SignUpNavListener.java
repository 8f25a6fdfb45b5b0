/*
 * Handles navigation and toggle clicks on SignUpActivity. Mode 0 flips termsAccepted and then
 * calls updateTermsCheckbox. Mode 1 hands off to goToLogIn. Any other mode replaces the stored
 * user with a blank UserProfile, opens SelectBudActivity and finishes the sign-up screen.
 */
package app.listeners2;

import android.content.Intent;
import android.view.View;

import app.devices.DeviceStore;
import app.file.AppUtils;
import app.model2.UserProfile;

import com.dorrotia.controlapp.SelectBudActivity;
import com.dorrotia.controlapp.SignUpActivity;

public final class SignUpNavListener implements View.OnClickListener {
    public final int mode;
    public final SignUpActivity activity;

    public SignUpNavListener(SignUpActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0: {
                AppUtils.hideKeyboard(activity);
                // XOR with true flips the flag: false becomes true and true becomes false.
                activity.termsAccepted ^= true;
                // Called after the flip, so it sees the new value.
                activity.updateTermsCheckbox();
                break;
            }
            case 1: {
                AppUtils.hideKeyboard(activity);
                activity.goToLogIn();
                break;
            }
            default: {
                DeviceStore store = new DeviceStore(activity);
                store.clearUser();
                store.saveUser(new UserProfile());
                activity.startActivity(new Intent(activity, SelectBudActivity.class));
                // Finishing removes the sign-up screen from the back stack, unlike the same path
                // in LoginNavListener.
                activity.finish();
                break;
            }
        }
    }
}
