/*
 * Runs LogInActivity under Robolectric against a local AccountServer, in which each test's @Before
 * registers an account, and checks what each screen action leads to. A good log-in stores the
 * profile and opens SelectBudActivity, while a bad password or an empty field shows an error
 * dialog. Skip stores an emailless profile, and sign-up forwards the typed fields. The stored
 * profile, together with the device locale, decides whether the form appears at all. Each test
 * gets its own server, and api.base is set before any activity is built and cleared afterwards.
 */
package com.dorrotia.controlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static com.dorrotia.controlapp.AccountTesting.await;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


import accountserver.AccountServer;
import app.devices.DeviceStore;
import app.model2.UserProfile;

/** The log-in screen (the launcher) against the account server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LogInActivityTest {

    private AccountServer server;

    @Before
    public void startServerWithAnAccount() {
        // Port 0 lets the system pick a free port, so the address must come from baseUrl() after
        // start rather than be assumed.
        server = AccountServer.start(0);
        System.setProperty("api.base", server.baseUrl());
        AccountTesting.registerAnn(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        // Cleared before stopping so no later test reaches a stopped server through a leftover
        // base URL.
        System.clearProperty("api.base");
        server.stop();
    }

    /**
     * setup() takes the activity through create, start and resume so its views exist; the click
     * only starts the request, so callers wait for the outcome with await.
     */
    private LogInActivity logIn(String password) {
        LogInActivity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
        activity.emailEditText.setText("ann@mail.test");
        activity.passwordEditText.setText(password);
        activity.findViewById(R.id.logInButton).performClick();
        return activity;
    }

    @Test
    public void logInStoresTheUserAndOpensTheDeviceList() throws Exception {
        LogInActivity activity = logIn("secret");

        // The supplier yields null until the activity has started another screen, which happens
        // only after the server has answered.
        Intent started = await(() -> shadowOf(activity).getNextStartedActivity());

        assertNotNull(started);
        assertEquals(SelectBudActivity.class.getName(), started.getComponent().getClassName());
        // The profile is stored as Gson JSON under "user" in the "data" preferences (mode 0 is
        // private), so it is read back the same way.
        UserProfile user = new Gson().fromJson(activity.getSharedPreferences("data", 0).getString("user", null), UserProfile.class);
        assertEquals("ann@mail.test", user.getEmail());
        assertEquals("Ann", user.getName());
    }

    @Test
    public void aWrongPasswordShowsTheInvalidCredentialError() throws Exception {
        LogInActivity activity = logIn("wrong");

        // Only an AlertDialog counts; until one is the latest dialog the supplier yields null and
        // await keeps waiting.
        Dialog dialog = await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? ShadowDialog.getLatestDialog() : null);

        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.error_message_invalid_credential),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A refused log-in must store no profile.
        assertNull(activity.getSharedPreferences("data", 0).getString("user", null));
    }

    /**
     * Reads through DeviceStore, the same store the Japan and Malaysia tests write with saveUser.
     */
    private UserProfile storedUser() {
        return new DeviceStore(RuntimeEnvironment.getApplication()).loadUser();
    }

    private static String latestDialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void emptyFieldsShowTheirErrorsInOrder() {
        LogInActivity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();

        activity.findViewById(R.id.logInButton).performClick();
        assertEquals(activity.getString(R.string.error_message_empty_email), latestDialogMessage());

        activity.emailEditText.setText(" ann@mail.test ");
        activity.findViewById(R.id.logInButton).performClick();
        assertEquals(activity.getString(R.string.error_message_empty_password), latestDialogMessage());
    }

    @Test
    public void skipStoresAnEmptyProfileThatLaterStartsGoStraightToTheDeviceList() {
        LogInActivity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
        // In the default locale the skip button starts visible, unlike the ms-rMY case below.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skipButton).getVisibility());

        activity.findViewById(R.id.skipButton).performClick();

        assertEquals(SelectBudActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Skip does store a profile, but one without an email.
        assertNull(storedUser().getEmail());
        // A second launch with that profile never inflates the form (emailEditText stays null) and
        // goes straight to the device list.
        LogInActivity next = Robolectric.buildActivity(LogInActivity.class).setup().get();
        assertNull(next.emailEditText);
        assertEquals(SelectBudActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSignUpLinkCarriesTheTypedFields() {
        LogInActivity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
        activity.emailEditText.setText("new@mail.test ");
        activity.passwordEditText.setText("pw");

        activity.findViewById(R.id.signUpButton).performClick();

        // No await is needed here: the sign-up screen is started as soon as the click is handled.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), started.getComponent().getClassName());
        // The trailing space survives, so the fields are passed as typed, not trimmed.
        assertEquals("new@mail.test ", started.getStringExtra("email"));
        assertEquals("pw", started.getStringExtra("password"));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void inJapanTheStoredUserIsReplacedAndLogInIsBypassed() {
        // A profile with an email is saved before launch; under ja-rJP it is replaced by one
        // without an email and the form is skipped.
        UserProfile ann = new UserProfile();
        ann.setEmail("ann@mail.test");
        new DeviceStore(RuntimeEnvironment.getApplication()).saveUser(ann);

        LogInActivity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();

        assertNull(activity.emailEditText);
        assertEquals(SelectBudActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(storedUser().getEmail());
    }

    @Test
    @Config(qualifiers = "ms-rMY")
    public void inMalaysiaAProfileWithoutEmailMustLogInAndCannotSkip() {
        // Under ms-rMY a stored emailless profile does not bypass the form: nothing is started and
        // skip is hidden.
        new DeviceStore(RuntimeEnvironment.getApplication()).saveUser(new UserProfile());

        LogInActivity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();

        assertNotNull(activity.emailEditText);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, activity.findViewById(R.id.skipButton).getVisibility());
    }
}
