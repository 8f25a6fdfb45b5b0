/*
 * Signs the user in or routes past the sign-in screen. onCreate reads the stored user and either
 * goes straight to SelectBudActivity or builds the form through showLogInForm. LogInTask calls
 * check_login, saves the token, then calls get_user_data, and hands a LogInResult to
 * loginCallback. ResetPasswordTask calls sendmail and hands an Integer to resetCallback. Both
 * tasks use the same data preferences as the profile and device screens, and show a progress
 * dialog while they run.
 */
package com.dorrotia.controlapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.devices.DeviceStore;
import app.file.AppUtils;
import app.file.ContextAsyncTask;
import app.listeners2.ActivityResultCallback;
import app.listeners2.LoginClickListener;
import app.listeners2.LoginNavListener;
import app.listeners2.ResultHandler;
import app.model.CheckEmailRequest;
import app.model.ForgotPasswordRequest;
import app.model.LoginRequest;
import app.model.SendMailResponse;
import app.model.TokenResponse;
import app.model.UserInfoResponse;
import app.model2.UserProfile;
import app.tasks.BaseActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorrotia.controlapp.api.ApiClient;
import com.dorrotia.controlapp.api.ApiResponse.ResponseStatus;

public class LogInActivity extends BaseActivity {

    /**
     * Result code 0, the same value as Activity.RESULT_CANCELED.
     */
    public static final int resultCanceled = 0;

    public final ResultHandler loginCallback = new ResultHandler(this, 1);
    public final ActivityResultCallback resetCallback = new ActivityResultCallback(this, 1);

    public EditText emailEditText;
    public EditText passwordEditText;

    /**
     * Outcome of LogInTask. On failure only errorMessage, a string resource id, is set; on success
     * email and token are set and errorMessage keeps its default 0.
     */
    public static final class LogInResult {
        public String email;
        public String token;
        public int errorMessage;
    }

    public static final class LogInTask extends ContextAsyncTask {

        public LogInTask(LogInActivity activity, ResultHandler resultHandler) {
            super(activity, resultHandler);
        }

        @Override
        public final Object doInBackground(Object[] params) {
            LoginRequest[] paramsArray = (LoginRequest[]) params;
            LogInResult result = null;
            Context context = getContext2();
            if (context == null) {
                return result;
            }
            LoginRequest tag = paramsArray[0];
            ApiClient apiClient = new ApiClient(new DeviceStore(context));
            TokenResponse r1 = (TokenResponse) apiClient.requestWithAuth(TokenResponse.class, "check_login", tag, false);
            if (!r1.isSuccess()) {
                result = new LogInResult();
                ResponseStatus resp1 = r1.getStatus();
                int errorMessage;
                // An InvalidEmail status maps to the invalid-credential message; any other failure
                // gets its message from AppUtils.getErrorMessageResId.
                if (resp1 == ResponseStatus.InvalidEmail) {
                    errorMessage = com.dorrotia.controlapp.R.string.error_message_invalid_credential;
                }
                else {
                    errorMessage = AppUtils.getErrorMessageResId(r1);
                }
                result.errorMessage = errorMessage;
                return result;
            }
            String token = r1.getToken();
            // The token is stored before get_user_data is called, and it is removed again below if
            // that call fails, so a failed second step leaves no token behind.
            SharedPreferences.Editor editor = context.getSharedPreferences("data", 0).edit();
            editor.putString("user_token", token);
            editor.apply();

            ForgotPasswordRequest userDataRequest = new ForgotPasswordRequest(tag.getEmail());
            UserInfoResponse resp2 = (UserInfoResponse) apiClient.requestWithAuth(UserInfoResponse.class, "get_user_data", userDataRequest, true);
            if (!resp2.isSuccess()) {
                // Drop the half-finished login
                SharedPreferences.Editor editor1 = context.getSharedPreferences("data", 0).edit();
                // user and user_key are removed along with the token, clearing any stored profile
                // as well.
                editor1.remove("user");
                editor1.remove("user_token");
                editor1.remove("user_key");
                editor1.apply();

                result = new LogInResult();
                ResponseStatus resp2Status = resp2.getStatus();
                int errorMessage = 0;
                if (resp2Status == ResponseStatus.InvalidEmail) {
                    errorMessage = com.dorrotia.controlapp.R.string.error_message_invalid_credential;
                }
                else {
                    errorMessage = AppUtils.getErrorMessageResId(resp2);
                }
                result.errorMessage = errorMessage;
                return result;
            }

            result = new LogInResult();
            result.email = tag.getEmail();
            result.token = resp2.getName();

            return result;
        }

        @Override
        public final void onPostExecute(Object object) {
            LogInResult s = (LogInResult) object;

            dismissDialog();
            notifyResult(s);
        }

        @Override
        public final void onPreExecute() {
            showProgressDialog(com.dorrotia.controlapp.R.string.logging_in);
        }
    }

    /**
     * Result 0 means sendmail succeeded, any other value is an error string resource id, and null
     * means the context was gone.
     */
    public static final class ResetPasswordTask extends ContextAsyncTask {

        public ResetPasswordTask(LogInActivity logInActivity, ActivityResultCallback activityResultCallback) {
            super(logInActivity, activityResultCallback);
        }

        @Override
        public final Object doInBackground(Object[] params) {
            CheckEmailRequest[] paramsArray = (CheckEmailRequest[]) params;
            Integer result = null;
            Context context = getContext2();
            if (context == null) {
                return result;
            }
            CheckEmailRequest r = paramsArray[0];
            ApiClient apiClient = new ApiClient(new DeviceStore(context));
            SendMailResponse response = (SendMailResponse) apiClient.requestWithAuth(SendMailResponse.class, "sendmail", r, false);
            result = 0;
            if (!response.isSuccess()) {
                result = AppUtils.getErrorMessageResId(response);
            }
            return result;
        }

        @Override
        public final void onPostExecute(Object object) {
            Integer s = (Integer) object;

            dismissDialog();
            notifyResult(s);
        }

        @Override
        public final void onPreExecute() {
            showProgressDialog(com.dorrotia.controlapp.R.string.resetting_password);
        }
    }

    /**
     * Builds the form only when onCreate needs it. The email and password fields are prefilled
     * from the intent extras of the same names; a missing extra gives null, which leaves the field
     * empty.
     */
    public final void showLogInForm() {
        AppUtils.checkForUpdate(this);
        setContentView(R.layout.activity_log_in);

        emailEditText = findViewById(R.id.emailEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        findViewById(R.id.logInButton).setOnClickListener(
                new LoginClickListener(this, 0));
        findViewById(R.id.signUpButton).setOnClickListener(
                new LoginNavListener(this, 0));
        findViewById(R.id.forgotPasswordButton).setOnClickListener(
                new LoginClickListener(this, 1));
        // Skip is hidden for Malaysia and Japan, but its listener is still attached.
        boolean hideSkip = AppUtils.isMalaysia(this) || AppUtils.isJapan(this);
        findViewById(R.id.skipButton).setVisibility(hideSkip ? View.GONE : View.VISIBLE);
        findViewById(R.id.skipButton).setOnClickListener(new LoginNavListener(this, 1));

        Intent intent = getIntent();
        emailEditText.setText(intent.getStringExtra("email"));
        passwordEditText.setText(intent.getStringExtra("password"));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserProfile currentUser;
        try {
            String json = getSharedPreferences("data", 0).getString("user", null);
            Gson gson = new Gson();
            currentUser = gson.fromJson(json, UserProfile.class);
        } catch(JsonSyntaxException e) {
            currentUser = null;
        }

        // Order matters. Japan is checked first and always bypasses the form, after clearing the
        // old user and storing an empty UserProfile. Malaysia needs a stored email, while
        // elsewhere any stored profile, even one without an email, is enough. A Malaysian user
        // whose profile has no email therefore sees the form, while the same profile elsewhere
        // goes to SelectBudActivity.
        if (AppUtils.isJapan(this)) {
            DeviceStore store = new DeviceStore(this);
            store.clearUser();
            store.saveUser(new UserProfile());
            startActivity(new Intent(this, SelectBudActivity.class));
        }
        else if (AppUtils.isMalaysia(this) && (currentUser == null || currentUser.getEmail() == null)) {
            showLogInForm();
        }
        else if (currentUser != null) {
            startActivity(new Intent(this, SelectBudActivity.class));
        }
        else {
            showLogInForm();
        }
    }
}
