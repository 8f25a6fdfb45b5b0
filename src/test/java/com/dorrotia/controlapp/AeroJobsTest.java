/*
 * Drives the Aero earbud flows end to end under Robolectric. Before each test, connect starts an
 * account server, sets api.base to its URL, logs Ann in, bonds an LE Aero pair and taps Connect on
 * the first device-list card, which leaves the device screen open. Tests then act through views,
 * menus and dialogs, and move the main looper's clock with idle or poll with await. They check the
 * results in the earbuds' registers and images, or in what the server has saved. Each screen that
 * another activity starts is built from that activity's recorded intent, so tests follow the app's
 * own navigation order.
 */
package com.dorrotia.controlapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import accountserver.AccountServer;
import app.bud.control.EarphoneViewHolder;
import app.devices.DeviceStore;
import app.model.LoginRequest;
import app.model.TokenResponse;
import bluetooth.AeroEarbuds;
import bytes.ByteUtil;
import com.dorrotia.controlapp.api.ApiClient;
import ui.dialogs.DeleteAccountDialog;
import ui.dialogs.DeleteAccountPasswordDialog;
import ui.dialogs.LeftMenuView;

/** The Aero jobs from the device list, with the Aero earbuds stand-in and the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AeroJobsTest {
    /** The partner bud is one above in the fourth byte, 80: the pair straddles 7F/80 there. */
    private static final String ADDRESS = "00:11:22:7F:44:55";

    /**
     * Started fresh for each test in connect and stopped in stopServer; its base URL is the
     * api.base system property while the test runs.
     */
    private AccountServer server;
    private Application app;
    /**
     * Holds the earbuds' registers, battery millivolts and received firmware images; tests set
     * values before acting and read them afterwards.
     */
    private AeroEarbuds buds;
    /**
     * The device-list card is kept after connect so tests can read the name and battery texts it
     * shows.
     */
    private EarphoneViewHolder card;
    /**
     * Kept besides screen so a test can pause and resume the device screen's lifecycle.
     */
    private ActivityController<DevicePrimaryActivity> screenController;
    private DevicePrimaryActivity screen;

    /**
     * Advances the main looper's clock by millis and runs every task due by then, so delayed posts
     * fire without real waiting.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, its clock going on, until value gives non-null, for up to ten seconds. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // 200 rounds of 50 ms of looper time give ten seconds; the real 10 ms sleep lets work on
        // other threads, such as server calls, move on between rounds. On timeout the result is
        // null, so callers assert non-null.
        for (int i = 0; i < 200; i++) {
            idle(50);
            T v = value.get();
            if (v != null) {
                return v;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** The activity that from started last, created and shown as Android shows it. */
    private static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the recorded intent, so each start can be taken only
        // once; the class check fails the test if navigation went elsewhere.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume with the recorded intent, so the new screen gets the
        // extras the app passed; the short idle then runs its posted work.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle(10);
        return controller;
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) throws InterruptedException {
        // Waits with peek, which leaves the intent in place, because the start can come from a
        // later callback; start then consumes it.
        assertNotNull(await(() -> shadowOf(from).peekNextStartedActivity()));
        return start(from, type).get();
    }

    /** A firmware file: one package image of version 1.3 with 1000 bytes of body. */
    private static byte[] firmwareFile(int fill) {
        // Little-endian layout: PACK tag, short 1, a two-byte checksum slot at offset 6, MC tag,
        // version bytes 1 and 3, and body length 1000. That is 4+2+2+2+1+1+4 = 16 header bytes,
        // plus 1000 gives 1016.
        ByteBuffer file = ByteBuffer.allocate(1016).order(ByteOrder.LITTLE_ENDIAN);
        file.put("PACK".getBytes(StandardCharsets.US_ASCII)).putShort((short) 1).putShort((short) 0)
                .put("MC".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) 3).putInt(1000);
        while (file.hasRemaining()) {
            // Each body byte is fill times its position, cut to a byte. With fill 3, position 16
            // holds 48 and position 100 holds 300 & 0xFF = 44, so different fills give different
            // images.
            file.put((byte) (fill * file.position()));
        }
        // The CRC16 covers offsets 8 to 1015, everything after the checksum slot, and is written
        // last so it sees the finished body; the indexed putShort leaves the position alone.
        return file.putShort(6, ByteUtil.crc16(Arrays.copyOfRange(file.array(), 8, 1016))).array();
    }

    /** Ann's phone with the earbuds bonded; the device list shows their card, Connect is tapped and the card opens the device screen. */
    @Before
    public void connect() {
        server = AccountServer.start(0);
        System.setProperty("api.base", server.baseUrl());
        // The log-in must come after api.base is set so that its register and log-in requests
        // reach this test's server.
        app = PhoneHost.start();
        AccountTesting.logInAnn(app);
        // The bond is LE because the device list leaves out Aero earbuds that are classic only.
        PhoneHost.bond(ADDRESS, PhoneHost.AERO, BluetoothDevice.DEVICE_TYPE_LE);
        buds = new AeroEarbuds(ADDRESS, PhoneHost.AERO);
        // Register 0/2 holds the name that the connect test expects on the card and on the device
        // screen.
        buds.setRegister(0, 2, "Ann's buds".getBytes());
        // Battery values are read on connect; the connect test expects 80% left and 50% right from
        // these.
        buds.millivolts[1] = 3750;
        SelectBudActivity list = Robolectric.buildActivity(SelectBudActivity.class).setup().get();
        idle(10);
        // Position 0 is the earbuds' card, the only device bonded here.
        card = (EarphoneViewHolder) ((RecyclerView) list.findViewById(R.id.deviceListView)).findViewHolderForAdapterPosition(0);
        card.connectButton.performClick();
        // A full second of looper time lets the connection and its first reads finish before the
        // device screen is taken.
        idle(1000);
        screenController = start(list, DevicePrimaryActivity.class);
        screen = screenController.get();
    }

    @After
    public void stopServer() {
        // Clearing the property and stopping the server keep one test's server from serving the
        // next.
        System.clearProperty("api.base");
        server.stop();
    }

    @Test
    public void connectShowsNameAndBatteryAndRegistersTheFirmwareVersion() {
        assertEquals("Ann's buds", card.nameTextView.getText().toString());
        assertEquals("Ann's buds", screen.deviceNameView.getText().toString());
        assertEquals("80%", card.leftBatteryTextView.getText().toString());
        assertEquals("50%", card.rightBatteryTextView.getText().toString());
        assertFalse(screen.isFinishing());
        // Once opened, the side menu repeats the card's battery values.
        screen.onShowMenu(screen.findViewById(R.id.showMenuButton));
        LeftMenuView menu = screen.controlView;
        assertEquals("80%", menu.leftBatteryTextView.getText().toString());
        assertEquals("50%", menu.rightBatteryTextView.getText().toString());
        // A tap on the shade closes the menu.
        menu.backgroundView.performClick();
        assertFalse(menu.isShown());
        assertEquals(View.GONE, menu.backgroundView.getVisibility());
        // After connect, the app has saved the left firmware version with the server under Ann's
        // email and the address; the firmware test later sees 1.3.60 as the current version.
        assertEquals("1.3.60", server.savedSettings("app_product_info_V1_3", "ann@mail.test", ADDRESS).getAsJsonObject("firmwareVersion").get("left").getAsString());
    }

    @Test
    public void settingsOfTheDeviceScreenReachTheEarbuds() {
        // Picks preset item 2, turns gaming mode on through its title, then taps the centre of
        // surround segment 1 with a raw down/up touch pair.
        screen.presetDropdownButton.createPopup().items[2].performClick();
        screen.gamingModeSwitch.gamingTitleView.performClick();
        View surround = screen.surroundSwitch.segments[1];
        // The centre is the segment's left plus half its width; for example, left 100 and width 60
        // give x = 130.
        float x = surround.getLeft() + surround.getWidth() / 2f;
        float y = surround.getTop() + surround.getHeight() / 2f;
        screen.surroundSwitch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.surroundSwitch.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);

        byte[] gains = screen.equalizer.getCurrentGains();
        for (int band = 0; band < 10; band++) {
            // Register 1/3 holds one 5-byte record per band with the gain at offset 3, so band 2's
            // gain sits at index 13.
            assertEquals(gains[band], buds.register(1, 3)[band * 5 + 3]);
        }
        // Gaming mode on shows as 1 in register 0/128.
        assertArrayEquals(new byte[] {1}, buds.register(0, 128));
        // The earbuds hold surround modes 1 and 2 swapped.
        assertArrayEquals(new byte[] {2}, buds.register(1, 16));
    }

    @Test
    public void sidetoneAndButtonsReachTheEarbuds() throws InterruptedException {
        screen.goSecondaryButton.performClick();
        DeviceSecondaryActivity buttons = open(screen, DeviceSecondaryActivity.class);
        buttons.sidetoneSwitch.performClick();
        // Item 1 of the third dropdown in the first ear group; the test expects this to write
        // action 7 at index 9 of register 0/71.
        buttons.earGroups[0].dropdownButtons[2].createPopup().items[1].performClick();
        idle(1000);

        // Sidetone on shows as 1 in register 1/64.
        assertArrayEquals(new byte[] {1}, buds.register(1, 64));
        // Left bud, long press (the fourth action of the first group): action 7.
        assertEquals(7, buds.register(0, 71)[9]);
    }

    @Test
    public void resetPutsTheEarbudsBackToTheButtonsTheScreenShows() throws InterruptedException {
        // Moves the earbuds away from their defaults before the screens read them: long press 4 in
        // byte 9, sidetone on, and gaming on.
        byte[] changed = buds.register(0, 71).clone();
        changed[9] = 4;
        buds.setRegister(0, 71, changed);
        buds.setRegister(1, 64, 1);
        screen.gamingModeSwitch.gamingTitleView.performClick();
        idle(1000);
        assertTrue(screen.gamingModeSwitch.checked);
        screen.goSecondaryButton.performClick();
        DeviceSecondaryActivity buttons = open(screen, DeviceSecondaryActivity.class);
        // The button screen has loaded the changed long press from the earbuds.
        assertEquals(4, buttons.controller.buttonConfig.left.longPress);

        buttons.resetSettingsButton.performClick();
        // Reset takes several writes and reads, so two seconds of looper time are given.
        idle(2000);

        // After reset, the earbuds hold exactly the bytes the button screen holds, and the left
        // long press shows action 12.
        assertArrayEquals(buttons.controller.buttonBytes, buds.register(0, 71));
        assertEquals(12, buttons.earGroups[0].dropdownButtons[2].getAction());
        assertArrayEquals(new byte[] {0}, buds.register(1, 64));
        assertFalse(buttons.sidetoneSwitch.isChecked());
        // The device screen shows the factory values the earbuds hold again.
        assertArrayEquals(new byte[] {0}, buds.register(0, 128));
        assertFalse(screen.gamingModeSwitch.checked);
    }

    @Test
    public void firmwareUpdateFromTheOfferPutsBothImagesInTheEarbuds() throws Exception {
        // Different fill values make the two images differ, so an exchange of left and right would
        // fail the image checks.
        byte[] left = firmwareFile(3);
        byte[] right = firmwareFile(5);
        // Offers 1.3.68 as new Aero firmware, with its two images and release notes.
        server.addFirmware(PhoneHost.AERO, "1.3.68", left, right, "Fixes");
        // The device screen, opened by the card, checks for firmware 10 s later.
        Thread.sleep(10_000);
        screen.onShowMenu(screen.findViewById(R.id.showMenuButton));
        LeftMenuView menu = screen.controlView;
        // await returns true once the update badge in the menu is visible, and null until then.
        assertNotNull(await(() -> menu.updateAvailableImageView.getVisibility() == View.VISIBLE ? true : null));

        menu.findViewById(R.id.softwareUpdateButton).performClick();
        // Each open waits for the screen that the previous one starts: the software screen, the
        // first firmware step, the transfer and the result.
        UpdateSoftwareActivity software = open(screen, UpdateSoftwareActivity.class);
        software.findViewById(R.id.updateFirmwareButton).performClick();
        UpdateFirmware1Activity firmware = open(software, UpdateFirmware1Activity.class);
        // The first step names the current version and the offered one.
        assertTrue(firmware.instruction22TextView.getText().toString().contains("1.3.60"));
        assertTrue(firmware.instruction23TextView.getText().toString().contains("1.3.68"));
        assertTrue(firmware.updateButton.isEnabled());
        firmware.updateButton.performClick();
        UpdateFirmware2Activity transfer = open(firmware, UpdateFirmware2Activity.class);
        UpdateFirmware3Activity result = open(transfer, UpdateFirmware3Activity.class);

        assertEquals(result.getString(R.string.instruction_update_firmware_3_1_1), ((TextView) result.findViewById(R.id.instruction1TextView)).getText().toString());
        // Each image arrives byte for byte, left in slot 0 and right in slot 1.
        assertArrayEquals(left, buds.images[0]);
        assertArrayEquals(right, buds.images[1]);
    }

    @Test
    public void firmwareUpdateWaitsForCharge() throws Exception {
        // Both cells drop to 3400 mV, below the 3750 set in connect.
        buds.millivolts[0] = 3400;
        buds.millivolts[1] = 3400;
        server.addFirmware(PhoneHost.AERO, "1.3.68", firmwareFile(3), firmwareFile(5), "Fixes");
        // The connection reads the battery again every five minutes; back on the device screen, it checks for firmware.
        idle(300_000);
        // Pausing and resuming the device screen leads to the firmware check, which here opens the
        // first firmware step straight away.
        screenController.pause().resume();
        UpdateFirmware1Activity firmware = open(screen, UpdateFirmware1Activity.class);

        // With low charge, the warning is visible and the update button stays disabled.
        assertEquals(View.VISIBLE, firmware.warningView.getVisibility());
        assertFalse(firmware.updateButton.isEnabled());
    }

    /**
     * Logs in through the app's client with the given password; the delete test expects false once
     * the account is gone.
     */
    private boolean logsIn(String password) {
        return new ApiClient(new DeviceStore(app)).requestWithAuth(TokenResponse.class, "check_login",
                new LoginRequest("ann@mail.test", password), false).isSuccess();
    }

    /** The newest dialog fragment of the given type that shows, or null. */
    private <T extends DialogFragment> T showing(Class<T> type) {
        // Walks from the end of the fragment list so the newest match wins; a fragment with no
        // view does not count as showing.
        List<Fragment> fragments = screen.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (type.isInstance(fragments.get(i)) && fragments.get(i).getView() != null) {
                return type.cast(fragments.get(i));
            }
        }
        return null;
    }

    @Test
    public void logOutFromTheSideMenuAsksThenForgetsTheUserAndOpensLogIn() {
        screen.onShowMenu(screen.findViewById(R.id.showMenuButton));
        screen.controlView.logOutButton.performClick();
        // The log-out confirmation is a plain AlertDialog, taken as the latest dialog shown.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.log_out_confirm), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);

        // Confirming clears both the stored user and the token that logInAnn saved in the data
        // preferences.
        assertNull(app.getSharedPreferences("data", 0).getString("user", null));
        assertNull(app.getSharedPreferences("data", 0).getString("user_token", null));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(LogInActivity.class.getName(), started.getComponent().getClassName());
        // The log-in screen starts in a new task with the old task cleared, so Back cannot return
        // to the device screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
    }

    private void enterPassword(String password) throws InterruptedException {
        // Goes through both deletion dialogs, first the confirmation and then the password dialog;
        // the side menu must already be open. await is used because each dialog shows only after
        // its fragment transaction runs on the looper.
        screen.controlView.deleteAccountButton.performClick();
        DeleteAccountDialog confirm = await(() -> showing(DeleteAccountDialog.class));
        assertNotNull(confirm);
        confirm.getView().findViewById(R.id.confirm_button).performClick();
        DeleteAccountPasswordDialog passwordDialog = await(() -> showing(DeleteAccountPasswordDialog.class));
        assertNotNull(passwordDialog);
        ((EditText) passwordDialog.getView().findViewById(R.id.nameEditText)).setText(password);
        passwordDialog.getView().findViewById(R.id.confirmButton).performClick();
    }

    @Test
    public void deleteAccountFromTheSideMenuNeedsThePasswordThenRemovesTheAccount() throws Exception {
        screen.onShowMenu(screen.findViewById(R.id.showMenuButton));
        // A wrong password must bring an AlertDialog with the invalid-credential message and leave
        // the user stored.
        enterPassword("wrong");
        String error = screen.getString(R.string.error_message_invalid_credential);
        assertNotNull(await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && error.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()) ? true : null));
        assertEquals("ann@mail.test", new DeviceStore(app).loadUser().getEmail());

        enterPassword("secret");

        String done = screen.getString(R.string.dialog_delete_personal_data_done_message);
        assertNotNull(await(() -> {
            DeleteAccountDialog dialog = showing(DeleteAccountDialog.class);
            // Success shows in a DeleteAccountDialog again, now with the done message.
            return dialog != null && done.equals(((TextView) dialog.getView().findViewById(R.id.message_text_view)).getText().toString()) ? true : null;
        }));
        // The local user's email is cleared and the server no longer accepts the password.
        assertNull(new DeviceStore(app).loadUser().getEmail());
        assertFalse(logsIn("secret"));
    }
}
