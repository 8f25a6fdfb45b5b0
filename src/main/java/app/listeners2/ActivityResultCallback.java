/*
 * Handles the result of a ContextAsyncTask for one of two screens, with the branch chosen by the
 * kind given at construction. Kind 0 expects an ApiResponse and an EditMemberDataActivity. On
 * success it copies the trimmed name field into the stored user profile and closes the screen.
 * Every other kind expects an Integer message id and a LogInActivity, and shows either that error
 * or a reset-password confirmation.
 */
package app.listeners2;

import androidx.appcompat.app.AlertDialog;

import com.dorrotia.controlapp.EditMemberDataActivity;
import com.dorrotia.controlapp.LogInActivity;
import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.api.ApiResponse;

import app.file.AppUtils;
import app.file.ContextAsyncTask;
import app.devices.DeviceStore;
import app.model2.UserProfile;
import app.tasks.BaseActivity;

/**
 * The activity passed in must match the type its kind's branch casts to, or onResult throws
 * ClassCastException.
 */
public final class ActivityResultCallback implements ContextAsyncTask.ResultCallback {
    private final int kind;
    private final BaseActivity activity;

    public ActivityResultCallback(BaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onResult(Object result) {
        switch (this.kind) {
            case 0: {
                ApiResponse response = (ApiResponse) result;
                final EditMemberDataActivity activity = (EditMemberDataActivity) this.activity;
                if (!response.isSuccess()) {
                    AppUtils.showErrorDialog(activity, AppUtils.getErrorMessageResId(response));
                    return;
                }
                DeviceStore deviceStore = new DeviceStore(activity);
                UserProfile loadUser = deviceStore.loadUser();
                // With no stored user the profile update is skipped, but the screen still closes
                // as it does after a save.
                if (loadUser != null) {
                    loadUser.setName(activity.nameEditText.getText().toString().trim());
                    deviceStore.saveUser(loadUser);
                }
                activity.finish();
                return;
            }
            default: {
                Integer messageId = (Integer) result;
                final LogInActivity activity2 = (LogInActivity) this.activity;
                // Zero means no error, and any other value is a string resource id shown in an
                // error dialog. A null result would throw here on unboxing.
                if (messageId != 0) {
                    AppUtils.showErrorDialog(activity2, messageId);
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity2);
                builder.setTitle(R.string.reset_password);
                builder.setMessage(R.string.reset_password_done);
                // The OK button has no listener, so it only dismisses the dialog.
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
                return;
            }
        }
    }
}
