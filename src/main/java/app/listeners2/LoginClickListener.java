/*
 * Handles LogInActivity's button clicks, and mode picks the action. Mode 0 checks the e-mail and
 * password and, when both are present, starts a LogInTask that reports to loginCallback. Any other
 * mode checks the e-mail and then asks for confirmation before a password reset, passing the
 * e-mail to DialogClickListener. Both paths hide the keyboard first and show an error dialog for
 * the first empty field.
 */
package app.listeners2;

import android.view.View;

import app.file.AppUtils;
import app.model.LoginRequest;

import com.dorrotia.controlapp.LogInActivity;
import com.dorrotia.controlapp.R;

public final class LoginClickListener implements View.OnClickListener {
    public final int mode;
    public final LogInActivity activity;

    public LoginClickListener(LogInActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0: {
                AppUtils.hideKeyboard(activity);
                // The e-mail is trimmed, so one made only of spaces counts as empty.
                String email = activity.emailEditText.getText().toString().trim();
                if (email.isEmpty()) {
                    AppUtils.showErrorDialog(activity, R.string.error_message_empty_email);
                } else {
                    // The password is not trimmed: a password of spaces passes this check and is
                    // sent exactly as typed.
                    String password = activity.passwordEditText.getText().toString();
                    if (password.isEmpty()) {
                        AppUtils.showErrorDialog(activity, R.string.error_message_empty_password);
                    } else {
                        new LogInActivity.LogInTask(activity, activity.loginCallback)
                                .execute(new LoginRequest[]{new LoginRequest(email, password)});
                    }
                }
                break;
            }
            default: {
                AppUtils.hideKeyboard(activity);
                String email = activity.emailEditText.getText().toString().trim();
                if (email.isEmpty()) {
                    AppUtils.showErrorDialog(activity, R.string.error_message_empty_email);
                } else {
                    // Ask for confirmation before requesting a password reset for this e-mail.
                    final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                    builder.setTitle(R.string.reset_password);
                    builder.setMessage(R.string.reset_password_confirm);
                    // DialogClickListener mode 0 gets the trimmed e-mail; the negative button has
                    // no listener, so it only closes the dialog.
                    builder.setPositiveButton(R.string.confirm, new DialogClickListener(activity, 0, email));
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.create().show();
                }
                break;
            }
        }
    }
}
