/*
 * Lets a signed-in user view and edit their member profile. onCreate reads the stored user JSON
 * from the data preferences and fills the name, the email and an avatar letter. It shows or hides
 * the birthdate, sex, race and mobile rows by region checks in AppUtils, then starts
 * FetchUserDataTask for the full record, whose result goes to fetchCallback. UpdateUserDataTask,
 * which reports to saveCallback, posts the update; when a new password is included it logs in
 * again and stores a new token. Both tasks show a progress dialog while they run.
 */
package com.dorrotia.controlapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.devices.DeviceStore;
import app.file.AppUtils;
import app.file.ContextAsyncTask;
import app.listeners.ClickDispatcher;
import app.listeners2.ActivityResultCallback;
import app.listeners2.EditMemberDataClickListener;
import app.listeners2.ResultHandler;
import app.model.ForgotPasswordRequest;
import app.model.LoginRequest;
import app.model.NoteDataResponse;
import app.model.SignUpRequest;
import app.model.TokenResponse;
import app.model.UserInfoResponse;
import app.model2.UserProfile;
import app.tasks.BaseActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorrotia.controlapp.api.ApiClient;
import com.dorrotia.controlapp.api.ApiResponse;
import com.dorrotia.controlapp.ui.RaceDropdownButton;
import com.dorrotia.controlapp.ui.SexDropdownButton;

public class EditMemberDataActivity extends BaseActivity {

    /**
     * Result code 0, the same value as Activity.RESULT_CANCELED.
     */
    public static final int resultCanceled = 0;

    /**
     * Receives the UserInfoResponse of FetchUserDataTask.
     */
    public final ResultHandler fetchCallback = new ResultHandler(this, 0);
    /**
     * Receives the ApiResponse of UpdateUserDataTask.
     */
    public final ActivityResultCallback saveCallback = new ActivityResultCallback(this, 0);

    public TextView photoTextView;
    public EditText nameEditText;
    public TextView emailTextView;
    public TextView birthdateTextView;
    public SexDropdownButton sexDropdownButton;
    public RaceDropdownButton raceDropdownButton;
    public EditText mobileEditText;
    public EditText passwordEditText;
    public EditText passwordConfirmEditText;

    /**
     * Returns the last response it got: the update reply when the update fails or the request
     * carries no password, otherwise the check_login reply. The callback must therefore handle
     * either a NoteDataResponse or a TokenResponse, or null when the context is gone.
     */
    public static final class UpdateUserDataTask extends ContextAsyncTask {

        public UpdateUserDataTask(EditMemberDataActivity editMemberDataActivity, ActivityResultCallback activityResultCallback) {
            super(editMemberDataActivity, activityResultCallback);
        }

        @Override
        public final Object doInBackground(Object[] params) {
            SignUpRequest[] requests = (SignUpRequest[]) params;
            ApiResponse result = null;
            Context context = getContext2();
            if (context == null) {
                return result;
            }
            SignUpRequest tag = (SignUpRequest) requests[0];
            ApiClient apiClient = new ApiClient(new DeviceStore(context));
            result = apiClient.requestWithAuth(NoteDataResponse.class, "update_user_data", tag, true);
            NoteDataResponse resp = (NoteDataResponse) result;
            if (!resp.isSuccess()) {
                return result;
            }
            if (tag.getPassword() == null) {
                return result;
            }
            // A changed password needs a fresh login token
            LoginRequest loginRequest = new LoginRequest(tag.getEmail(), tag.getPassword());
            TokenResponse resp2 = (TokenResponse) apiClient.requestWithAuth(TokenResponse.class, "check_login", loginRequest, false);
            result = resp2;
            if (!resp2.isSuccess()) {
                return result;
            }
            String token = resp2.getToken();
            // The new token replaces user_token in the same data preferences the activities read
            // the user from.
            SharedPreferences.Editor editor = context.getSharedPreferences("data", 0).edit();
            editor.putString("user_token", token);
            editor.apply();
            return result;
        }

        @Override
        public final void onPostExecute(Object o) {
            ApiResponse s = (ApiResponse) o;

            // The dialog is closed before the result is passed on, also for a null result when the
            // context was gone.
            dismissDialog();
            notifyResult(s);
        }

        @Override
        public final void onPreExecute() {
            showProgressDialog(R.string.saving);
        }
    }

    /**
     * Asks get_user_data for the profile matching the email held in the request. It returns null
     * when the context is gone.
     */
    public static final class FetchUserDataTask extends ContextAsyncTask {

        public FetchUserDataTask(Context context, ResultHandler resultHandler) {
            super(context, resultHandler);
        }

        @Override
        public final Object doInBackground(Object[] params) {
            ForgotPasswordRequest[] requests = (ForgotPasswordRequest[]) params;
            UserInfoResponse result = null;
            Context context = getContext2();
            if (context == null) {
                return null;
            }
            ForgotPasswordRequest tag = requests[0];
            ApiClient apiClient = new ApiClient(new DeviceStore(context));
            result = (UserInfoResponse) apiClient.requestWithAuth(UserInfoResponse.class, "get_user_data", tag, true);
            return result;
        }

        @Override
        public final void onPostExecute(Object object) {
            UserInfoResponse s = (UserInfoResponse) object;

            dismissDialog();
            notifyResult(s);
        }

        @Override
        public final void onPreExecute() {
            showProgressDialog(R.string.loading);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_member_data);

        photoTextView = (TextView)findViewById(R.id.photoTextView);
        nameEditText = (EditText)findViewById(R.id.nameEditText);
        emailTextView = (TextView)findViewById(R.id.emailTextView);

        // Optional rows are hidden with GONE, not INVISIBLE, so they take no space; each row has
        // its own AppUtils check, so the rows show independently.
        findViewById(R.id.birthdateGroup).setVisibility(AppUtils.isHkOrMyOrTw(this) ? View.VISIBLE : View.GONE);
        birthdateTextView = (TextView)findViewById(R.id.birthdateTextView);
        birthdateTextView.setOnClickListener(new EditMemberDataClickListener(this, 0));

        findViewById(R.id.sexGroup).setVisibility(AppUtils.isHkOrMyOrTwLegacy(this) ? View.VISIBLE : View.GONE);
        sexDropdownButton = (SexDropdownButton)findViewById(R.id.sexDropdownButton);

        findViewById(R.id.raceGroup).setVisibility(AppUtils.isMalaysia(this) ? View.VISIBLE : View.GONE);
        raceDropdownButton = (RaceDropdownButton)findViewById(R.id.raceDropdownButton);

        findViewById(R.id.mobileGroup).setVisibility(AppUtils.isHkOrMyOrTwAlt(this) ? View.VISIBLE : View.GONE);
        mobileEditText = (EditText)findViewById(R.id.mobileEditText);

        passwordEditText = (EditText)findViewById(R.id.passwordEditText);
        passwordConfirmEditText = (EditText)findViewById(R.id.passwordConfirmEditText);

        findViewById(R.id.saveButton).setOnClickListener(
                new ClickDispatcher(1, this));

        findViewById(R.id.cancelButton).setOnClickListener(
                new EditMemberDataClickListener(this, 1));

        SharedPreferences settings = getSharedPreferences("data", 0);

        UserProfile currentUser;
        try {
            String json = settings.getString("user", null);
            Gson gson = new Gson();

            currentUser = gson.fromJson(json, UserProfile.class);
        } catch (JsonSyntaxException unused) {
            currentUser = null;
        }

        String name = null;
        String email = null;

        if (currentUser != null) {
            name = currentUser.getName();
            email = currentUser.getEmail();
        }

        String s = null;
        if (name != null && !name.isEmpty()) {
            // The first character becomes the avatar text, e.g. "Ana" gives "A". A null or empty
            // name leaves it empty.
            s = name.substring(0, 1);
        }
        photoTextView.setText(s);
        nameEditText.setText(name);
        emailTextView.setText(email);

        // The fetch starts even when email is null, and the request then carries a null email.
        ForgotPasswordRequest requestTag = new ForgotPasswordRequest(email);
        new FetchUserDataTask(this, fetchCallback).execute(new ForgotPasswordRequest[]{requestTag});
    }

    public void onGoBack(View v)
    {
        finish();
    }
}
