package com.dorrotia.controlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dorrotia.controlapp.AccountTesting.await;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import accountserver.AccountServer;
import app.devices.DeviceStore;
import bluetooth.AeroEarbuds;
import bluetooth.BudConnection;
import com.dorrotia.controlapp.aero.AeroService;
import app.model.LoginRequest;
import app.model.TokenResponse;
import com.dorrotia.controlapp.api.ApiClient;
import ui.dialogs.DeleteAccountDialog;
import ui.dialogs.DeleteAccountPasswordDialog;

/** Log out and account deletion from the side menu of the device screen, against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuAccountTest {

    private AccountServer server;
    private Application app;
    private DevicePrimaryActivity activity;

    @Before
    public void logInAnn() {
        server = AccountServer.start(0);
        System.setProperty("api.base", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        AccountTesting.logInAnn(app);
        // The device screen of Aero earbuds, as the device list opens it: the app holds the
        // connection and the screen binds AeroService for it.
        SelectBudActivity list = Robolectric.buildActivity(SelectBudActivity.class).setup().get();
        AeroEarbuds buds = new AeroEarbuds("00:11:22:33:44:55", "AERO");
        ((App) app).setAeroDevice(new BudConnection(list, new Handler(Looper.getMainLooper()), buds.device));
        AeroService service = Robolectric.buildService(AeroService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AeroService.class), service.onBind(null));
        activity = Robolectric.buildActivity(DevicePrimaryActivity.class, new Intent().putExtra("name", "AERO")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.onShowMenu(activity.findViewById(R.id.showMenuButton));
    }

    @After
    public void stopServer() {
        System.clearProperty("api.base");
        server.stop();
    }

    private boolean logsIn(String password) {
        return new ApiClient(new DeviceStore(app)).requestWithAuth(TokenResponse.class, "check_login",
                new LoginRequest("ann@mail.test", password), false).isSuccess();
    }

    /** The newest dialog fragment of the given type that shows, or null. */
    private <T extends DialogFragment> T showing(Class<T> type) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (type.isInstance(fragments.get(i)) && fragments.get(i).getView() != null) {
                return type.cast(fragments.get(i));
            }
        }
        return null;
    }

    private <T extends DialogFragment> T awaitFragment(Class<T> type) throws InterruptedException {
        return await(() -> showing(type));
    }

    @Test
    public void aTapOnTheShadeClosesTheMenu() {
        assertTrue(activity.controlView.isShown());
        activity.controlView.backgroundView.performClick();
        assertFalse(activity.controlView.isShown());
        assertEquals(android.view.View.GONE, activity.controlView.backgroundView.getVisibility());
    }

    @Test
    public void logOutAsksThenForgetsTheUserAndOpensLogIn() {
        activity.controlView.logOutButton.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.log_out_confirm), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(app.getSharedPreferences("data", 0).getString("user", null));
        assertNull(app.getSharedPreferences("data", 0).getString("user_token", null));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogInActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
    }

    private void enterPassword(String password) throws InterruptedException {
        activity.controlView.deleteAccountButton.performClick();
        DeleteAccountDialog confirm = awaitFragment(DeleteAccountDialog.class);
        assertNotNull(confirm);
        confirm.getView().findViewById(R.id.confirm_button).performClick();
        DeleteAccountPasswordDialog passwordDialog = awaitFragment(DeleteAccountPasswordDialog.class);
        assertNotNull(passwordDialog);
        ((EditText) passwordDialog.getView().findViewById(R.id.nameEditText)).setText(password);
        passwordDialog.getView().findViewById(R.id.confirmButton).performClick();
    }

    @Test
    public void deleteAccountNeedsThePasswordThenRemovesTheAccount() throws Exception {
        enterPassword("wrong");
        String error = activity.getString(R.string.error_message_invalid_credential);
        assertNotNull(await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && error.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()) ? true : null));
        assertEquals("ann@mail.test", new DeviceStore(app).loadUser().getEmail());

        enterPassword("secret");

        String done = activity.getString(R.string.dialog_delete_personal_data_done_message);
        assertNotNull(await(() -> {
            DeleteAccountDialog dialog = showing(DeleteAccountDialog.class);
            return dialog != null && done.equals(((TextView) dialog.getView().findViewById(R.id.message_text_view)).getText().toString()) ? true : null;
        }));
        assertNull(new DeviceStore(app).loadUser().getEmail());
        assertFalse(logsIn("secret"));
    }
}
