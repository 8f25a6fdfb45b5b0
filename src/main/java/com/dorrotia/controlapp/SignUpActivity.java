/*
 * Collects account details on a sign-up form and tracks whether the service terms were accepted;
 * region checks from AppUtils show or hide its optional field groups. Clicks go to
 * SignUpClickListener and SignUpNavListener instances, each given this activity and its own index.
 * RegisterUserTask does the registration off the UI thread and hands a result code to its
 * ResultHandler. The email and password travel both ways: the launching intent prefills them, and
 * goToLogIn passes them on when switching to the log-in screen.
 */
package com.dorrotia.controlapp;

import app.file.AppUtils;
import app.file.ContextAsyncTask;
import app.devices.DeviceStore;
import app.listeners2.ResultHandler;
import app.listeners2.SignUpClickListener;
import app.listeners2.SignUpNavListener;
import app.model.KeyDataResponse;
import app.model.RegisterAccountRequest;
import app.tasks.BaseActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorrotia.controlapp.api.ApiClient;
import com.dorrotia.controlapp.ui.RaceDropdownButton;
import com.dorrotia.controlapp.ui.SexDropdownButton;

public class SignUpActivity extends BaseActivity {
    public static final int defaultFlag = 0;

    public EditText nameEditText;
    public TextView birthdateTextView;
    public SexDropdownButton sexDropdownButton;
    public RaceDropdownButton raceDropdownButton;
    public EditText emailEditText;
    public EditText mobileEditText;
    public EditText passwordEditText;
    public EditText passwordConfirmEditText;
    public ImageButton serviceTermsButton;
    /**
     * Starts false on each new instance; in this class only onActivityResult sets it, and nothing
     * here sets it back to false.
     */
    public boolean termsAccepted;

    public final ResultHandler pendingCallback = new ResultHandler(this, 2);

    /**
     * Carries the current email and password text to LogInActivity, then finishes so this form is
     * not left under the log-in screen.
     */
    public final void goToLogIn() {
        Intent intent = new Intent(this, LogInActivity.class);
        intent.putExtra("email", emailEditText.getText().toString());
        intent.putExtra("password", passwordEditText.getText().toString());
        startActivity(intent);
        finish();
    }

    /**
     * The image is not bound to termsAccepted, so this must run after every change to the flag;
     * onCreate calls it once to draw the initial state.
     */
    public final void updateTermsCheckbox() {
        serviceTermsButton.setImageResource(termsAccepted ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK marks the terms accepted; any other result leaves the
        // flag and checkbox as they were, so an earlier acceptance is kept.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                termsAccepted = true;
                updateTermsCheckbox();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        nameEditText = findViewById(R.id.nameEditText);

        View birthdateGroup = findViewById(R.id.birthdateGroup);
        // Optional groups are toggled with GONE rather than INVISIBLE, so hidden groups take no
        // layout space; the inputs inside them are still looked up and stored in fields either
        // way.
        birthdateGroup.setVisibility(AppUtils.isHkOrMyOrTw(this) ? View.VISIBLE : View.GONE);

        birthdateTextView = findViewById(R.id.birthdateTextView);
        birthdateTextView.setOnClickListener(new SignUpClickListener(this, 0));

        View sexGroup = findViewById(R.id.sexGroup);
        sexGroup.setVisibility(AppUtils.isHkOrMyOrTwLegacy(this) ? View.VISIBLE : View.GONE);

        sexDropdownButton = findViewById(R.id.sexDropdownButton);

        View raceGroup = findViewById(R.id.raceGroup);
        raceGroup.setVisibility(AppUtils.isMalaysia(this) ? View.VISIBLE : View.GONE);

        raceDropdownButton = findViewById(R.id.raceDropdownButton);

        emailEditText = findViewById(R.id.emailEditText);

        View mobileGroup = findViewById(R.id.mobileGroup);
        mobileGroup.setVisibility(AppUtils.isHkOrMyOrTwAlt(this) ? View.VISIBLE : View.GONE);

        mobileEditText = findViewById(R.id.mobileEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        passwordConfirmEditText = findViewById(R.id.passwordConfirmEditText);

        serviceTermsButton = findViewById(R.id.serviceTermsButton);
        serviceTermsButton.setOnClickListener(new SignUpNavListener(this, 0));

        TextView serviceTermsTitleTextView = findViewById(R.id.serviceTermsTitleTextView);
        serviceTermsTitleTextView.setOnClickListener(new SignUpClickListener(this, 1));

        Button logInButton = findViewById(R.id.logInButton);
        logInButton.setOnClickListener(new SignUpNavListener(this, 1));

        Button signUpButton = findViewById(R.id.signUpButton);
        signUpButton.setOnClickListener(new SignUpClickListener(this, 2));

        // The secondary buttons are hidden in these regions
        View secondaryButtonGroup = findViewById(R.id.secondaryButtonGroup);
        secondaryButtonGroup.setVisibility(AppUtils.isMalaysia(this) || AppUtils.isJapan(this) ? View.GONE : View.VISIBLE);

        Button skipButton = findViewById(R.id.skipButton);
        skipButton.setOnClickListener(new SignUpNavListener(this, 2));

        // On a fresh instance termsAccepted is still false here, so the unchecked image is drawn.
        updateTermsCheckbox();

        // Prefill happens last, after every view is bound; a missing extra comes back from
        // getStringExtra as null.
        Intent intent = getIntent();
        emailEditText.setText(intent.getStringExtra("email"));
        passwordEditText.setText(intent.getStringExtra("password"));
    }

    /**
     * The Integer result is 0 on success or a string resource id for the error, and null when no
     * context is available.
     */
    public static final class RegisterUserTask extends ContextAsyncTask<RegisterAccountRequest, Void, Integer> {
        public RegisterUserTask(SignUpActivity activity, ResultHandler callback) {
            super(activity, callback);
        }

        @Override
        public final void onPreExecute() {
            showProgressDialog(R.string.signing_up);
        }

        @Override
        public final Integer doInBackground(RegisterAccountRequest... requests) {
            // When getContext2 returns null no request is built or sent and the task yields null.
            Context context = getContext2();

            if (context == null)
                return null;

            ApiClient apiClient = new ApiClient(new DeviceStore(context));
            // Only the first request is sent; any further varargs are ignored.
            KeyDataResponse response = apiClient.requestWithAuth(KeyDataResponse.class, "app_user_register", requests[0], false);

            if (response.isSuccess())
                return 0;

            // A failed response is mapped by AppUtils to a message resource id, so callers tell
            // success from failure only by comparing with 0.
            return AppUtils.getErrorMessageResId(response);
        }

        @Override
        public final void onPostExecute(Integer errorMessageResId) {
            // The dialog opened in onPreExecute is dismissed before the result is handed on,
            // including when the result is null.
            dismissDialog();
            notifyResult(errorMessageResId);
        }
    }
}
