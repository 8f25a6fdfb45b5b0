package com.dorrotia.controlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dorrotia.controlapp.AccountTesting.await;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import accountserver.AccountServer;
import app.devices.DeviceStore;
import dropdown.DropdownButtonPopup;
import app.file.AppUtils;
import app.model.ForgotPasswordRequest;
import app.model.KeyDataResponse;
import app.model.LoginRequest;
import app.model.RegisterAccountRequest;
import app.model.TokenResponse;
import app.model.UserInfoResponse;
import com.dorrotia.controlapp.api.ApiClient;

/** The account jobs through the app's screens against the account server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private AccountServer server;
    private Application app;

    @Before
    public void startServer() {
        server = AccountServer.start(0);
        // Set before any activity or client is built so they pick up this server's URL.
        System.setProperty("api.base", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        // Cleared first so no later test sees the URL of a stopped server.
        System.clearProperty("api.base");
        server.stop();
    }

    /** The latest alert dialog once it shows the given message. */
    private static AlertDialog awaitDialog(String message) throws InterruptedException {
        // The lambda yields null while no matching dialog shows and the dialog once its message
        // view holds exactly the text.
        return await(() -> {
            if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog)) {
                return null;
            }
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            TextView text = dialog.findViewById(android.R.id.message);
            return text != null && message.equals(text.getText().toString()) ? dialog : null;
        });
    }

    private ApiClient api() {
        // A new client over the app's DeviceStore on each call.
        return new ApiClient(new DeviceStore(app));
    }

    @Test
    public void forgotPasswordSendsTheResetMail() throws Exception {
        AccountTesting.registerAnn(app);
        LogInActivity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
        activity.emailEditText.setText("ann@mail.test");
        activity.findViewById(R.id.forgotPasswordButton).performClick();
        AlertDialog confirm = awaitDialog(activity.getString(R.string.reset_password_confirm));
        assertNotNull(confirm);

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertNotNull(awaitDialog(activity.getString(R.string.reset_password_done)));
        // The old password no longer logs in: the server mailed a new one.
        assertTrue(!api().requestWithAuth(TokenResponse.class, "check_login", new LoginRequest("ann@mail.test", "secret"), false).isSuccess());
    }

    @Test
    public void signUpRegistersTheAccountAndGoesBackToLogIn() throws Exception {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        activity.nameEditText.setText("Bob");
        activity.emailEditText.setText("bob@mail.test");
        activity.passwordEditText.setText("pw123");
        activity.passwordConfirmEditText.setText("pw123");
        // Sign-up needs the terms accepted, which this button sets.
        activity.serviceTermsButton.performClick();
        activity.findViewById(R.id.signUpButton).performClick();

        AlertDialog done = awaitDialog(activity.getString(R.string.instruction_sign_up_done));
        assertNotNull(done);
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The log-in screen is started with the e-mail as an extra so it can be filled in.
        Intent started = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(LogInActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("bob@mail.test", started.getStringExtra("email"));
        assertTrue(api().requestWithAuth(TokenResponse.class, "check_login", new LoginRequest("bob@mail.test", "pw123"), false).isSuccess());
    }

    @Test
    public void editMemberDataSavesTheNewName() throws Exception {
        AccountTesting.logInAnn(app);

        EditMemberDataActivity activity = Robolectric.buildActivity(EditMemberDataActivity.class).setup().get();
        // The name comes from the stored user, the rest of the form from get_user_data.
        assertNotNull(await(() -> "0912345678".equals(activity.mobileEditText.getText().toString()) ? true : null));
        // The birthdate is registered as 1990-01-31 and shown with slashes.
        assertEquals("1990/01/31", activity.birthdateTextView.getText().toString());
        assertEquals("Ann", activity.nameEditText.getText().toString());
        activity.nameEditText.setText("Anna");
        activity.findViewById(R.id.saveButton).performClick();

        assertNotNull(await(() -> activity.isFinishing() ? true : null));
        // Both the server and the locally stored user must carry the new name.
        assertEquals("Anna", api().requestWithAuth(UserInfoResponse.class, "get_user_data", new ForgotPasswordRequest("ann@mail.test"), true).getName());
        assertEquals("Anna", new DeviceStore(app).loadUser().getName());
    }

    @Test
    public void anAccountWithAnEmptyNameLogsInAndOpensItsMemberData() throws Exception {
        // Registered straight through the API, since the sign-up screen would not take an empty
        // name.
        api().requestWithAuth(KeyDataResponse.class, "app_user_register",
                new RegisterAccountRequest("", "eve@mail.test", "1990-01-31", 2, null, "0912345678", "TW", "secret"), false);
        LogInActivity logIn = Robolectric.buildActivity(LogInActivity.class).setup().get();
        logIn.emailEditText.setText("eve@mail.test");
        logIn.passwordEditText.setText("secret");
        logIn.findViewById(R.id.logInButton).performClick();
        // A started activity marks the log-in as done and the user as stored.
        assertNotNull(await(() -> shadowOf(logIn).getNextStartedActivity()));

        // The log-in stored the empty name, which leaves the avatar letter empty.
        EditMemberDataActivity activity = Robolectric.buildActivity(EditMemberDataActivity.class).setup().get();
        // With an empty name there is no first letter for the avatar, and an empty string is shown
        // rather than an error.
        assertEquals("", activity.photoTextView.getText().toString());
        assertEquals("", activity.nameEditText.getText().toString());
    }

    @Test
    public void aNewerAndroidVersionStartsTheUpdateScreenOnTheNextCheck() throws Exception {
        server.setAndroidVersion("9.0");
        // The first check only fetches and saves; no screen opens yet.
        AppUtils.checkForUpdate(app);
        // The check saves its next time first and the fetched version when the request ends.
        String saved = await(() -> {
            // Polled until the saved JSON holds the server's version, which is written once the
            // request ends.
            String json = app.getSharedPreferences("data", 0).getString("app_update", null);
            return json != null && json.contains("9.0") ? json : null;
        });
        assertNotNull(saved);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The second check reads the saved newer version and starts the update screen before it
        // returns, so no await is needed.
        AppUtils.checkForUpdate(app);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateAppActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void thePrivacyPolicyShowsItsPageAndItsDoneButtonAcceptsTheTerms() throws Exception {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        activity.findViewById(R.id.serviceTermsTitleTextView).performClick();
        // The terms title opens the policy for a result, which is fed back below.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PrivacyPolicyActivity.class.getName(), request.intent.getComponent().getClassName());

        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, request.intent).setup().get();
        String url = shadowOf((WebView) policy.findViewById(R.id.webView)).getLastLoadedUrl();
        // Opening the asset named by the loaded URL fails with an exception if the page is not
        // packaged.
        policy.getAssets().open(url.substring("file:///android_asset/".length())).close();
        policy.findViewById(R.id.doneButton).performClick();

        assertTrue(policy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(policy).getResultCode());
        // Passing the result back to the sign-up screen is what sets termsAccepted.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(activity.termsAccepted);
    }

    /** Picks the item at index in the popup that a click on the dropdown opens. */
    private void choose(View button, int index) {
        // The click opens the popup, whose items are then clicked directly.
        button.performClick();
        ((DropdownButtonPopup) shadowOf(app).getLatestPopupWindow()).items[index].performClick();
    }

    private String signUpError(SignUpActivity activity) {
        activity.findViewById(R.id.signUpButton).performClick();
        // Reads the message of the dialog the click showed, so each call checks the next missing
        // field.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    @Config(qualifiers = "ms-rMY")
    public void signUpInMalaysiaAsksForBirthdateSexRaceAndADigitsOnlyMobile() throws Exception {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.secondaryButtonGroup).getVisibility());
        activity.nameEditText.setText("Siti");
        activity.emailEditText.setText("siti@mail.test");
        activity.passwordEditText.setText("pw123");
        activity.passwordConfirmEditText.setText("pw123");
        activity.serviceTermsButton.performClick();

        assertEquals(activity.getString(R.string.error_message_empty_birthdate), signUpError(activity));
        activity.birthdateTextView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the chosen date reach the text view before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Calendar today = Calendar.getInstance();
        // Calendar months count from 0, passed as they come.
        assertEquals(AppUtils.formatDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)),
                activity.birthdateTextView.getText().toString());
        assertEquals(activity.getString(R.string.error_message_empty_sex), signUpError(activity));
        choose(activity.sexDropdownButton, 1);
        assertEquals(activity.getString(R.string.error_message_empty_race), signUpError(activity));
        choose(activity.raceDropdownButton, 2);
        assertEquals(activity.getString(R.string.error_message_empty_mobile), signUpError(activity));
        // A plus sign and a space make the number invalid; digits only pass.
        activity.mobileEditText.setText("+60 123");
        assertEquals(activity.getString(R.string.error_message_invalid_mobile), signUpError(activity));
        activity.mobileEditText.setText("60123");
        activity.findViewById(R.id.signUpButton).performClick();

        assertNotNull(awaitDialog(activity.getString(R.string.instruction_sign_up_done)));
        TokenResponse login = api().requestWithAuth(TokenResponse.class, "check_login", new LoginRequest("siti@mail.test", "pw123"), false);
        // The token is stored under user_token before the authenticated request below.
        app.getSharedPreferences("data", 0).edit().putString("user_token", login.getToken()).commit();
        UserInfoResponse data = api().requestWithAuth(UserInfoResponse.class, "get_user_data", new ForgotPasswordRequest("siti@mail.test"), true);
        // Race item 2 is saved as "Indian" and sex item 1 as 2.
        assertEquals("Indian", data.getRace());
        assertEquals(2, data.getSex());
        assertEquals("60123", data.getPhone());
    }

    @Test
    public void aNewPasswordIsSavedAndLogsInAgain() throws Exception {
        String token = AccountTesting.logInAnn(app);
        EditMemberDataActivity activity = Robolectric.buildActivity(EditMemberDataActivity.class).setup().get();
        assertNotNull(await(() -> "0912345678".equals(activity.mobileEditText.getText().toString()) ? true : null));

        activity.passwordEditText.setText("new-pw");
        activity.passwordConfirmEditText.setText("new-pw");
        activity.findViewById(R.id.saveButton).performClick();

        assertNotNull(await(() -> activity.isFinishing() ? true : null));
        assertFalse(api().requestWithAuth(TokenResponse.class, "check_login", new LoginRequest("ann@mail.test", "secret"), false).isSuccess());
        // Saving a new password replaces the stored token.
        assertFalse(token.equals(app.getSharedPreferences("data", 0).getString("user_token", null)));
        // The authenticated request succeeds, so the replaced token is accepted.
        assertTrue(api().requestWithAuth(UserInfoResponse.class, "get_user_data", new ForgotPasswordRequest("ann@mail.test"), true).isSuccess());
    }

    @Test
    public void theUpdateScreenOpensTheStorePage() {
        UpdateAppActivity activity = Robolectric.buildActivity(UpdateAppActivity.class).setup().get();

        activity.findViewById(R.id.updateButton).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The store page is opened through the market scheme with the app's own package name.
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), started.getData());
    }
}
