/*
 * Navigation clicks on LogInActivity. Mode 0 opens SignUpActivity and passes the untrimmed
 * contents of the e-mail and password fields as the "email" and "password" extras. Any other mode
 * replaces the stored user with a new empty UserProfile through DeviceStore and then opens
 * SelectBudActivity.
 */
package app.listeners2;

import android.content.Intent;
import android.view.View;

import app.devices.DeviceStore;
import app.file.AppUtils;
import app.model2.UserProfile;

import com.dorrotia.controlapp.LogInActivity;
import com.dorrotia.controlapp.SelectBudActivity;
import com.dorrotia.controlapp.SignUpActivity;

public final class LoginNavListener implements View.OnClickListener {
    public final int mode;
    public final LogInActivity activity;

    public LoginNavListener(LogInActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0: {
                AppUtils.hideKeyboard(activity);
                Intent intent = new Intent(activity, SignUpActivity.class);
                intent.putExtra("email", activity.emailEditText.getText().toString());
                intent.putExtra("password", activity.passwordEditText.getText().toString());
                activity.startActivity(intent);
                break;
            }
            default: {
                DeviceStore store = new DeviceStore(activity);
                // clearUser runs before saveUser, so the previous account is removed and a blank
                // profile takes its place.
                store.clearUser();
                store.saveUser(new UserProfile());
                // LogInActivity is not finished here, unlike the same path in SignUpNavListener,
                // so it stays on the back stack.
                activity.startActivity(new Intent(activity, SelectBudActivity.class));
                break;
            }
        }
    }
}
