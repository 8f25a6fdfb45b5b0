/*
 * Drives the app's Forge screens end to end under Robolectric, against an AccountServer started
 * per test and a ForgeEarbuds object that holds GAIA and vendor values keyed by command word.
 * Setup fills those values, registers the earbuds in ForgeEarbuds.IN_REACH under ADDRESS, bonds
 * the address and opens the device list. Most tests then call connectAndOpenHome, which taps
 * Connect and takes the home screen that the card starts, and go from the home into one screen.
 * Checks read back what the earbuds, the server or the preferences hold after the taps. The await
 * helper pumps the main looper so replies from other threads land, and started consumes intents
 * from the started-activity queue in the order the app issued them.
 */
package com.dorrotia.controlapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import accountserver.AccountServer;
import app.earphone.ui.EarphoneModel;
import app.model.EqSettingsResponse;
import app.model.EqShareRequest;
import com.dorrotia.controlapp.api.ApiClient;
import app.model2.Equalizer2;
import app.model2.GestureConfig;
import dropdown.DropdownButtonPopup;
import com.dorrotia.controlapp.forge.ForgeEqualizerActivity;
import com.dorrotia.controlapp.forge.ForgeEqualizerQRScanActivity;
import com.dorrotia.controlapp.forge.ForgeManualActivity;
import com.dorrotia.controlapp.forge.ForgeRunInActivity;
import com.dorrotia.controlapp.forge.LeftMenuView;
import com.dorrotia.controlapp.forge.ForgeSettingsActivity;
import com.dorrotia.controlapp.forge.ForgeUpdateFirmwareActivity;
import com.dorrotia.controlapp.forge.ForgeUpdateSoftwareActivity;
import com.dorrotia.controlapp.forge.ForgeSoundEffectActivity;
import com.dorrotia.controlapp.forge.ui.ForgeLeakthroughSlider;
import com.dorrotia.controlapp.ui.BandSliderView;
import gaia.GaiaClient;
import app.earphone.ui.EarphoneViewHolder;
import com.dorrotia.controlapp.forge.EqualizerController;
import com.dorrotia.controlapp.forge.ForgeCountdownActivity;
import com.dorrotia.controlapp.forge.ForgeHomeActivity;
import com.dorrotia.controlapp.rennorio.NoiseActivity;
import com.dorrotia.controlapp.rennorio.Rennorio1Activity;
import com.dorrotia.controlapp.rennorio.RennorioIntroActivity;
import com.dorrotia.controlapp.rennorio.RennorioResultActivity;
import link.ForgeEarbuds;
import listeners.QrShareDialog;

/**
 * The Forge jobs as a user runs them: Forge earbuds bonded and connected under the Forge model
 * name, the stand-in earbuds in reach at that address, the device list (SelectBudActivity) open;
 * Connect tapped on the card, then the card, then each screen's controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneHost.PhotoLibrary.class)
public class ForgeJobsTest {
    /**
     * The address keys the earbuds in IN_REACH, the bonded device and the server records read back
     * below. The command words combine a feature number shifted left by nine bits with a command
     * number: MULTIPOINT is 13 << 9 | 1 = 6656 + 1 = 6657, since << binds tighter than |.
     */
    static final String ADDRESS = "00:11:22:33:44:66";
    /** Vendor data types of the earbuds (deviceinfo.DeviceInfoType). */
    static final int BUTTON_CONFIG = 1, MODEL = 2, BATTERY_LEVELS = 4, EAR_DETECTION = 5, SIDE_TONE = 6;
    /** GAIA v3 command words of the values the GAIA library reads. */
    static final int APPLICATION_VERSION = 5, ANC_STATE = 8 << 9 | 1, ANC_MODE = 8 << 9 | 4, ANC_GAIN = 8 << 9 | 6,
            MULTIPOINT = 13 << 9 | 1;

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards; qrPhoto writes its PNG here.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Started for every test and stopped in endApp; the share and run-in tests read back what the
     * app stored on it.
     */
    AccountServer server;
    Application app;
    /**
     * Tests change its values before connecting to alter what the app reads on connect, or
     * afterwards to see the screens follow.
     */
    ForgeEarbuds earbuds;
    /**
     * Opened in setup; card() and connectAndOpenHome act on it.
     */
    SelectBudActivity list;
    /**
     * Null until connectAndOpenHome takes the controller from the first list item; tests then poll
     * its state.
     */
    EqualizerController device;

    @Before
    public void earbudsInReach() {
        server = AccountServer.start(0);
        // Set before PhoneHost.start, so the property naming this server's base URL is in place
        // when the app starts; endApp clears it.
        System.setProperty("api.base", server.baseUrl());
        app = PhoneHost.start();
        AccountTesting.logInAnn(app);
        earbuds = new ForgeEarbuds(4, 3, 0);
        earbuds.put(APPLICATION_VERSION, "1.0.0.8".getBytes(StandardCharsets.UTF_8));
        // ANC_STATE works out to 8 << 9 | 1 = 4097. Later tests flip its second byte between 1 and
        // 0.
        earbuds.put(ANC_STATE, new byte[] { 1, 1 });
        earbuds.put(ANC_MODE, new byte[] { 2 });
        earbuds.put(ANC_GAIN, new byte[] { 96, 96 });
        earbuds.put(MULTIPOINT, new byte[] { 0 });
        // With 2 here the home shows the HIGH_LEVEL_BLACK level name; one test writes 0 before
        // connecting to get the model without noise cancelling.
        earbuds.putForge(MODEL, new byte[] { 2 });
        // With these bytes the card shows 80% for each bud and 65% for the box; later tests
        // replace the second byte with 30 or 21.
        earbuds.putForge(BATTERY_LEVELS, new byte[] { 4, 81, 73 });
        // After a reset, the settings test expects the default gesture config here in place of
        // these bytes.
        earbuds.putForge(BUTTON_CONFIG, new byte[] { 1, 2, 3, 1, 2, 3 });
        earbuds.putForge(SIDE_TONE, new byte[] { 0 });
        earbuds.putForge(EAR_DETECTION, new byte[] { 0 });
        // IN_REACH is static and shared by every test, so endApp clears it. A test that clears it
        // before tapping Connect gets the error state.
        ForgeEarbuds.IN_REACH.put(ADDRESS, earbuds);
        PhoneHost.bond(ADDRESS, PhoneHost.FORGE, BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // setup() takes the list through create, start and resume, so it is showing before any
        // test body runs.
        list = Robolectric.buildActivity(SelectBudActivity.class).setup().get();
    }

    @After
    public void endApp() {
        ((App) app).onTerminate();
        // Without this, the earbuds would still be in reach for the next test.
        ForgeEarbuds.IN_REACH.clear();
        System.clearProperty("api.base");
        server.stop();
    }

    /** Runs the main looper, 50 ms at a time, until the condition holds (for up to ten seconds). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the main looper clock by 50 ms and sleeps 5 ms of real time so other
        // threads can deliver replies. That is at most 400 × 50 = 20,000 ms of looper time and 2 s
        // of sleep.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        // Fails the test if the condition is still false after the last round. A condition already
        // true on entry passes with no rounds.
        assertTrue(condition.getAsBoolean());
    }

    EarphoneViewHolder card() {
        RecyclerView view = list.findViewById(R.id.deviceListView);
        // A RecyclerView has no child views until it is measured and laid out. Without the
        // 1080×1920 layout, findViewHolderForAdapterPosition returns null.
        view.measure(0, 0);
        view.layout(0, 0, 1080, 1920);
        // Recomputed on every call, so each check sees the card's latest binding.
        return (EarphoneViewHolder) view.findViewHolderForAdapterPosition(0);
    }

    /** The next screen the activity started, created and resumed. */
    static <T extends Activity> T started(android.content.ContextWrapper from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so a second call for the same
        // start finds nothing. Callers that must keep the intent peek first.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen is built from the intent the app sent, so it gets that intent's extras.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps Connect on the Forge card; the card opens the home once connected. */
    ForgeHomeActivity connectAndOpenHome() throws InterruptedException {
        // Waits for the list to fill. The first item is cast to EarphoneModel, so it must be the
        // Forge earbuds.
        await(() -> !list.getDeviceListAdapter().getItems().isEmpty());
        EarphoneModel item = (EarphoneModel) list.getDeviceListAdapter().getItems().get(0);
        // Captured before Connect, so tests poll the same controller that the card uses.
        device = item.equalizer;
        card().connectButton.performClick();
        // peek leaves the intent queued, so started below can take it.
        await(() -> shadowOf(list).peekNextStartedActivity() != null);
        return started(list, ForgeHomeActivity.class);
    }

    @Test
    public void connectShowsTheEarbudsOnTheCardAndOpensTheHome() throws Exception {
        ForgeHomeActivity home = connectAndOpenHome();
        EarphoneViewHolder card = card();
        // The card texts come from the battery bytes set in earbudsInReach.
        assertEquals(list.getString(R.string.connected), card.stateTextView.getText().toString());
        assertEquals("80%", card.leftBatteryTextView.getText().toString());
        assertEquals("80%", card.rightBatteryTextView.getText().toString());
        assertEquals("65%", card.boxBatteryTextView.getText().toString());
        assertNotNull(card.leftImageView.getDrawable());

        // The home shows the controller's device name and, for model byte 2, the HIGH_LEVEL_BLACK
        // level name.
        assertEquals(device.getDeviceName(), ((TextView) home.findViewById(R.id.deviceDisplayNameTextView)).getText().toString());
        assertEquals(EqualizerController.DeviceModel.HIGH_LEVEL_BLACK.levelName(),
                ((TextView) home.findViewById(R.id.deviceModelNameTextView)).getText().toString());
        assertNotNull(((android.widget.ImageView) home.findViewById(R.id.deviceLeftImageView)).getDrawable());
        // The version string put under APPLICATION_VERSION in setup.
        assertEquals("1.0.0.8", device.getFirmwareVersion());
    }

    /** Picks the item tagged tag in the popup that the dropdown opened. */
    static void pick(View button, int tag) {
        button.performClick();
        // The popup read here is the latest popup window, which the click above opened.
        DropdownButtonPopup popup = (DropdownButtonPopup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Every item whose tag matches is clicked. If no tag matches, nothing is clicked and the
        // caller's later await fails.
        for (int i = 0; i < popup.tags.length; i++) {
            if (popup.tags[i] == tag) {
                popup.items[i].performClick();
            }
        }
    }

    /** Drags the slider's thumb up by the distance. */
    static void drag(BandSliderView slider, float up) {
        // valueToY maps the current value to a y position, so ACTION_DOWN lands on the thumb.
        float y = slider.valueToY(slider.getValue());
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        // There is no MOVE event between the two, and x stays at 5. Screen y grows downward, so y
        // - up is higher: a thumb at y 400 dragged by 60 is released at 340.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y - up, 0));
    }

    /** Connects, then taps the home's equalizer panel. */
    ForgeEqualizerActivity openEqualizer() throws InterruptedException {
        ForgeHomeActivity home = connectAndOpenHome();
        home.findViewById(R.id.equalizerPanel).performClick();
        return started(home, ForgeEqualizerActivity.class);
    }

    @Test
    public void equalizerPresetAndBandReachTheEarbuds() throws Exception {
        ForgeEqualizerActivity screen = openEqualizer();
        // Copied before any tap, so the expected bands stay fixed for the whole test.
        double[] preset = Equalizer2.Companion.getPresetGains()[2].clone();

        pick(screen.presetDropdownButton, 2);
        // The earbuds hold each band as the app's gain × 60, rounded: a gain of 1.5 becomes 90 and
        // -2.25 becomes -135. Only band 0 is awaited; the loop then checks all seven.
        await(() -> earbuds.bandGains[0] == (int) Math.round(preset[0] * 60));
        for (int band = 0; band < 7; band++) {
            assertEquals(Math.round(preset[band] * 60), earbuds.bandGains[band]);
        }

        // A band moved on the built-in preset goes to Custom 1; the preset keeps its own bands.
        drag(screen.equalizerView.sliders[3], 60);
        // Lets the slot dialog that the drag raised be added, so findFragmentByTag finds it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("SelectCustomPresetDialog");
        dialog.getDialog().findViewById(R.id.preset1Button).performClick();
        // Read after the slot is chosen; the drag upward must have raised the band above the
        // preset's value.
        double moved = screen.equalizer.getCurrentGains()[3];
        assertTrue(moved > preset[3]);
        await(() -> earbuds.bandGains[3] == (int) Math.round(moved * 60));
        // Picking preset 2 again after the Custom 1 edit must put all seven of its own bands back
        // on the earbuds.
        pick(screen.presetDropdownButton, 2);
        await(() -> earbuds.bandGains[3] == (int) Math.round(preset[3] * 60));
        for (int band = 0; band < 7; band++) {
            assertEquals(Math.round(preset[band] * 60), earbuds.bandGains[band]);
        }

        // On the custom preset, the drag below goes straight to the earbuds without the slot
        // dialog.
        pick(screen.presetDropdownButton, Equalizer2.CUSTOM_PRESET_INDEX);
        drag(screen.equalizerView.sliders[3], 60);
        double gain = screen.equalizer.getCurrentGains()[3];
        assertTrue(gain > 0);
        await(() -> earbuds.bandGains[3] == (int) Math.round(gain * 60));
    }

    @Test
    public void shareOnAFreshServerUploadsTheBandsAndShowsTheirCode() throws Exception {
        ForgeEqualizerActivity screen = openEqualizer();
        // Picks the preset tagged 5. The upload happens off the main thread, and the dialog
        // appears only after it, hence the await.
        pick(screen.presetDropdownButton, 5);
        screen.findViewById(R.id.shareButton).performClick();
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("EqualizerQRShareDialog") != null);

        // The code that the dialog shows gives Rock's bands back.
        String code = ((QrShareDialog) screen.getSupportFragmentManager().findFragmentByTag("EqualizerQRShareDialog")).deviceName;
        // A second ApiClient over the app's DeviceStore sends the request with the logged-in
        // user's auth. The code taken from the dialog's deviceName field must return preset 5's
        // bands as whole numbers.
        EqSettingsResponse shared = new ApiClient(new app.devices.DeviceStore(app)).requestWithAuth(EqSettingsResponse.class,
                "app_scan_share_code", new EqShareRequest("ann@mail.test", "TW", "Forge", ADDRESS, code), true);
        assertArrayEquals(new int[] { 5, -6, 0, 0, 0, 3, 3 }, shared.getEqGains());
    }

    /** Drags the half-circle slider's knob to the point (x, y) of the view. */
    static void drag(ForgeLeakthroughSlider slider, float x, float y) throws ReflectiveOperationException {
        // The slider is drawn once before its private knob fields are read, so the touch starts
        // where the drawn knob sits.
        slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888)));
        java.lang.reflect.Field knobX = ForgeLeakthroughSlider.class.getDeclaredField("knobX");
        java.lang.reflect.Field knobY = ForgeLeakthroughSlider.class.getDeclaredField("knobY");
        // The fields are private, so setAccessible is needed before getFloat.
        knobX.setAccessible(true);
        knobY.setAccessible(true);
        long now = SystemClock.uptimeMillis();
        // The gesture goes DOWN on the knob, MOVE to the target point, then UP there, all with one
        // timestamp.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, knobX.getFloat(slider), knobY.getFloat(slider), 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void soundEffectSwitchesNoiseCancellingAndLeakthroughOnTheEarbuds() throws Exception {
        ForgeHomeActivity home = connectAndOpenHome();
        // The earbuds' state (ANC on, mode 2, gain 96) is leakthrough level 3.
        await(() -> Integer.valueOf(3).equals(device.getAncLevel()));
        home.findViewById(R.id.soundEffectPanel).performClick();
        ForgeSoundEffectActivity screen = started(home, ForgeSoundEffectActivity.class);
        // For model 2, the leakthrough view is visible, and its mode comes from the mode byte set
        // in setup.
        assertEquals(View.VISIBLE, screen.soundLeakthroughView.getVisibility());
        assertEquals(EqualizerController.AncMode.BALANCED, screen.soundLeakthroughView.getMode());

        ForgeLeakthroughSlider slider = screen.soundControlHighView.getLeakthroughSlider();
        // The bottom-right corner, one pixel inside the view, must end in COMFORT mode on the
        // earbuds.
        drag(slider, slider.getWidth() - 1, slider.getHeight() - 1);
        await(() -> earbuds.get(ANC_MODE)[0] == EqualizerController.AncMode.COMFORT.getValue());
        // The noise mode row shows only after COMFORT is reached; the traffic button is tapped
        // after that.
        await(() -> screen.soundNoiseModeView.getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.trafficModeButton).performClick();
        await(() -> earbuds.get(ANC_MODE)[0] == EqualizerController.AncMode.TRAFFIC.getValue());

        // The bottom-left corner brings the gain to the first NORMAL_GAIN_LEVELS entry and the
        // mode back to BALANCED.
        drag(slider, 0, slider.getHeight() - 1);
        // The (int) cast unboxes and the (byte) cast narrows, so the compare matches the stored
        // signed byte: 200 would become -56.
        await(() -> earbuds.get(ANC_GAIN)[0] == (byte) (int) EqualizerController.Companion.getNORMAL_GAIN_LEVELS()[0]);
        assertEquals(EqualizerController.AncMode.BALANCED.getValue(), earbuds.get(ANC_MODE)[0]);
        // Waits for the controller to finish applying the previous change before the next tap.
        await(() -> !device.getApplying());
        screen.findViewById(R.id.vocalModeButton).performClick();
        await(() -> earbuds.get(ANC_MODE)[0] == EqualizerController.AncMode.VOCAL.getValue());
        // The ANC state's second byte stays 1 through all the mode changes.
        assertEquals(1, earbuds.get(ANC_STATE)[1]);
    }

    @Test
    public void soundEffectSwitchOfTheModelWithoutNoiseCancellingTurnsLeakthroughOffAndOn() throws Exception {
        // Written before connecting, so the controller reads model 0 when the connection is made.
        earbuds.putForge(MODEL, new byte[] { 0 });
        ForgeHomeActivity home = connectAndOpenHome();
        // The sound screen opens only once the ANC enabled state has been read.
        await(() -> Boolean.TRUE.equals(device.getAncEnabled()));
        home.findViewById(R.id.soundEffectPanel).performClick();
        ForgeSoundEffectActivity screen = started(home, ForgeSoundEffectActivity.class);
        View toggle = screen.soundControlLowView.getLeakthroughSwitch();

        // Each tap flips the ANC state's second byte. getNoiseControlOn reports the opposite of
        // that byte: true at 0, false at 1.
        toggle.performClick();
        await(() -> earbuds.get(ANC_STATE)[1] == 0);
        assertTrue(screen.soundControlLowView.getNoiseControlOn());
        // Waits until the controller has finished applying the first switch before the second tap.
        await(() -> !device.getApplying());
        toggle.performClick();
        await(() -> earbuds.get(ANC_STATE)[1] == 1);
        assertFalse(screen.soundControlLowView.getNoiseControlOn());
    }

    @Test
    public void settingsSwitchSidetoneEarDetectionMultipointAndResetTheButtons() throws Exception {
        ForgeHomeActivity home = connectAndOpenHome();
        home.findViewById(R.id.goSettingsButton).performClick();
        ForgeSettingsActivity screen = started(home, ForgeSettingsActivity.class);
        // The switches are enabled once their values arrive from the earbuds.
        await(() -> screen.sidetoneSwitch.isEnabled() && screen.earDetectionSwitch.isEnabled());
        assertTrue(screen.multipointSwitch.isEnabled());
        assertFalse(screen.sidetoneSwitch.isChecked());
        // Ear detection shows checked although setup stored 0. Sidetone and multipoint, also
        // stored as 0, show unchecked.
        assertTrue(screen.earDetectionSwitch.isChecked());
        assertFalse(screen.multipointSwitch.isChecked());

        screen.sidetoneSwitch.performClick();
        screen.earDetectionSwitch.performClick();
        screen.multipointSwitch.performClick();
        // The reset comes after the three switch taps.
        screen.findViewById(R.id.resetSettingsButton).performClick();

        byte[] defaults = GestureConfig.Companion.getDefaultConfig().toByteArray();
        // Only the button config is awaited; the three single-byte values are checked straight
        // after it.
        await(() -> java.util.Arrays.equals(defaults, earbuds.getForge(BUTTON_CONFIG)));
        assertArrayEquals(new byte[] { 1 }, earbuds.getForge(SIDE_TONE));
        assertArrayEquals(new byte[] { 1 }, earbuds.getForge(EAR_DETECTION));
        assertArrayEquals(new byte[] { 1 }, earbuds.get(MULTIPOINT));
    }

    /** Taps the lower row of the wheel, which turns it one step on; the frames that follow are drawn. */
    static void tapNext(NumberPicker picker) throws InterruptedException {
        // The picker has no size until it is laid out, and the tap coordinates depend on that
        // size.
        await(() -> picker.getHeight() > 0);
        long now = SystemClock.uptimeMillis();
        // The tap is at the horizontal centre, 5 px above the bottom edge. For a height of 300, y
        // is 295.
        float x = picker.getWidth() / 2f, y = picker.getHeight() - 5;
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP 10 ms after DOWN makes it a short tap rather than a drag.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        View parent = (View) picker.getParent();
        Canvas canvas = new Canvas(Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888));
        // Runs 20 frames of 50 ms, which is 1 s of looper time. Drawing the parent runs the
        // picker's computeScroll, which moves the wheel to its next value.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            parent.draw(canvas);
        }
    }

    @Test
    public void countdownSetOnTheScreenStartsOnTheEarbuds() throws Exception {
        ForgeHomeActivity home = connectAndOpenHome();
        home.findViewById(R.id.countdownPanel).performClick();
        ForgeCountdownActivity screen = started(home, ForgeCountdownActivity.class);
        // One step on the minute wheel gives 60 on the home's countdown holder, which the two
        // screens share.
        tapNext(screen.findViewById(R.id.minPicker));
        assertEquals(60, home.countdownHolder.getInitialValue());

        screen.findViewById(R.id.startPauseButton).performClick();
        await(() -> home.countdownHolder.getRunning());
        // Vendor value 3 is read back here. Bytes 1 and 2 are combined big-endian and unsigned:
        // 0x00 and 0x3C give 60.
        byte[] status = earbuds.getForge(3);
        assertEquals(1, status[0]);
        assertTrue(((status[1] & 0xFF) << 8 | (status[2] & 0xFF)) > 50);
    }

    @Test
    public void runInPlaysCountsItsProgressAndPauses() throws Exception {
        ForgeHomeActivity home = connectAndOpenHome();
        home.findViewById(R.id.runInPanel).performClick();
        ForgeRunInActivity screen = started(home, ForgeRunInActivity.class);

        screen.startPauseButton.performClick();
        // The click starts the run-in at once; no looper idling is needed before this check.
        assertTrue(home.runInHolder.getRunning());
        // 5500 ms of looper time moves the progress view to 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals(5, screen.progressView.value);

        screen.startPauseButton.performClick();
        assertFalse(home.runInHolder.getRunning());
        // savedSettings stays null until the app posts, so it is null-checked before the field is
        // read.
        await(() -> server.savedSettings("app_run_in_tool", "ann@mail.test", ADDRESS) != null
                && "pause".equals(server.savedSettings("app_run_in_tool", "ann@mail.test", ADDRESS).get("run_in_file").getAsString()));
        assertEquals("3595", server.savedSettings("app_run_in_tool", "ann@mail.test", ADDRESS).get("run_in_play_time").getAsString());
        // The same 3595 lands in the "data" preferences under run_in_progress.
        assertEquals(3595, app.getSharedPreferences("data", 0).getInt("run_in_progress", 0));
    }

    @Test
    public void runInRestoredPartwayThroughAStepStartsAgainAtTheStepStart() throws Exception {
        // commit() writes synchronously, and the value is saved before connecting, so the home
        // reads it when it opens.
        app.getSharedPreferences("data", 0).edit().putInt("run_in_progress", 3593).commit();
        ForgeHomeActivity home = connectAndOpenHome();
        home.findViewById(R.id.runInPanel).performClick();
        ForgeRunInActivity screen = started(home, ForgeRunInActivity.class);
        // A saved 3593 shows as 5, the same value the previous test reaches before saving 3595.
        assertEquals(5, screen.progressView.value);
    }

    @Test
    @Config(shadows = PhoneHost.Audio.class)
    public void hearingTestFromTheEqualizerRunsTheToneTestAndPutsTheResultOnTheEarbuds() throws Exception {
        // Every media source reports 1000 ms of duration and no preparation delay, so tones can
        // finish within looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ForgeHomeActivity home = connectAndOpenHome();
        home.findViewById(R.id.equalizerPanel).performClick();
        started(home, ForgeEqualizerActivity.class).findViewById(R.id.tailorButton).performClick();
        // The tone screens are taken from the application's started-activity queue rather than
        // from the screen that was tapped.
        started(app, NoiseActivity.class).findViewById(R.id.nextStepButton).performClick();
        // The intro's next step raises a framework AlertDialog, whose positive button is tapped
        // before the looper is idled.
        started(app, RennorioIntroActivity.class).findViewById(R.id.nextStepButton).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Rennorio1Activity tones = started(app, Rennorio1Activity.class);
        // Each frequency, right ear then left: heard, then not heard one step lower, then three tones counted twice.
        for (char answer : "+-33".repeat(12).toCharArray()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
            tones.findViewById(answer == '+' ? R.id.yesButton : answer == '-' ? R.id.noButton : R.id.threeButton).performClick();
        }
        RennorioResultActivity result = started(app, RennorioResultActivity.class);
        assertFalse(result.isFinishing());
        // The earbuds must hold each result level × 60, so a level of 2 becomes 120. Only band 6
        // is awaited before all seven are compared.
        await(() -> earbuds.bandGains[6] == result.levels[6] * 60);
        for (int band = 0; band < 7; band++) {
            assertEquals(result.levels[band] * 60, earbuds.bandGains[band]);
        }
    }

    /** Opens the home's side menu. */
    static LeftMenuView openMenu(ForgeHomeActivity home) {
        home.findViewById(R.id.showMenuButton).performClick();
        // 500 ms of looper time lets the menu finish opening before the caller uses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return home.menu;
    }

    /** Taps the menu entry; the screen it opens is started. */
    static Intent tap(ForgeHomeActivity home, int entry) {
        openMenu(home).findViewById(entry).performClick();
        // 1000 ms for the entry's action; the returned intent is null if nothing was started, and
        // it is consumed from the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void sideMenuShowsTheUserAndEarbudsOpensItsEntriesAndClosesOnItsShade() throws Exception {
        ForgeHomeActivity home = connectAndOpenHome();
        LeftMenuView menu = openMenu(home);
        assertTrue(menu.getMenuShown());
        assertEquals("Ann", ((TextView) menu.findViewById(R.id.userNameTextView)).getText().toString());
        assertEquals("80%", ((TextView) menu.findViewById(R.id.leftBatteryTextView)).getText().toString());
        // A tap on the shade behind the menu closes it and hides the shade.
        menu.getBackgroundView().performClick();
        assertFalse(menu.getMenuShown());
        assertEquals(View.GONE, menu.getBackgroundView().getVisibility());

        // Each tap reopens the menu through openMenu first.
        assertEquals(EditMemberDataActivity.class.getName(), tap(home, R.id.editMemberDataButton).getComponent().getClassName());
        assertEquals(RegisterDeviceExternalActivity.class.getName(), tap(home, R.id.registerDeviceButton).getComponent().getClassName());
        openMenu(home).findViewById(R.id.reselectDeviceButton).performClick();
        // Reselect closes the home rather than starting a screen.
        assertTrue(home.isFinishing());
    }

    @Test
    public void manualOpensFromTheMenuAndExpandsASection() throws Exception {
        ForgeHomeActivity home = connectAndOpenHome();
        Intent intent = tap(home, R.id.userManualButton);
        // For the HIGH_LEVEL_BLACK model, the manual is opened with isHighLevel true.
        assertTrue(intent.getBooleanExtra("isHighLevel", false));
        ForgeManualActivity manual = Robolectric.buildActivity(ForgeManualActivity.class, intent).setup().get();
        ForgeManualActivity.Section section = manual.sections.get(0);
        section.view.findViewById(R.id.titleGroup).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(section.getExpanded());
        assertTrue(section.getGroupHeight() > 0);
        // Once expanded, the content's layout height is pinned to the measured group height.
        assertEquals(section.getGroupHeight(), section.view.findViewById(R.id.contentGroup).getLayoutParams().height);
        // Expanding a second section collapses the first.
        manual.sections.get(1).view.findViewById(R.id.titleGroup).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(section.getExpanded());
    }

    @Test
    public void logOutFromTheMenuForgetsTheUserAndDisconnects() throws Exception {
        ForgeHomeActivity home = connectAndOpenHome();
        openMenu(home).findViewById(R.id.logOutButton).performClick();
        // The confirmation here is the appcompat AlertDialog, unlike the framework one in the
        // hearing test.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // The stored user entry is gone after the confirmation.
        assertEquals(null, app.getSharedPreferences("data", 0).getString("user", null));
        assertEquals(LogInActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, device.getConnectionState());
        assertTrue(home.isFinishing());
        // The GAIA channel lets go of its connection after the disconnect, so this check waits for
        // it.
        await(() -> GaiaClient.instance.gaiaManager.configuration.channel.connection == null);
    }

    @Test
    public void logInFromTheMenuOfAGuestOpensTheLogInScreen() throws Exception {
        // Removing both the user and the token before connecting makes the menu treat the session
        // as a guest.
        app.getSharedPreferences("data", 0).edit().remove("user").remove("user_token").commit();
        ForgeHomeActivity home = connectAndOpenHome();
        LeftMenuView menu = openMenu(home);
        assertEquals(home.getString(R.string.log_in), ((TextView) menu.findViewById(R.id.logOutTitleTextView)).getText().toString());
        assertEquals(LogInActivity.class.getName(), tap(home, R.id.logOutButton).getComponent().getClassName());

        // Built fresh rather than from the menu's intent.
        LogInActivity logIn = Robolectric.buildActivity(LogInActivity.class).setup().get();
        logIn.emailEditText.setText("ann@mail.test");
        logIn.passwordEditText.setText("secret");
        logIn.findViewById(R.id.logInButton).performClick();
        // The log-in request goes to the server off the main thread, hence the wait for the next
        // screen.
        await(() -> shadowOf(logIn).peekNextStartedActivity() != null);
        assertEquals(SelectBudActivity.class.getName(), shadowOf(logIn).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ann@mail.test", new app.devices.DeviceStore(app).loadUser().getEmail());
    }

    /** Connects and opens the home with a firmware record for the earbuds' model on the server; the home offers the update. */
    ForgeHomeActivity offerFirmware(byte[] image) throws InterruptedException {
        server.addFirmware(EqualizerController.DeviceModel.HIGH_LEVEL_BLACK.dbName(), "1.0.1.0", image, null, "Fixes");
        ForgeHomeActivity home = connectAndOpenHome();
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        // Consumed here, so the intents of later menu taps come next in the queue.
        Intent offer = shadowOf(home).getNextStartedActivity();
        assertEquals(ForgeUpdateFirmwareActivity.class.getName(), offer.getComponent().getClassName());
        assertTrue(offer.getBooleanExtra("updateAvailable", false));
        return home;
    }

    /** From the menu: software update, then firmware update. */
    ForgeUpdateFirmwareActivity openFirmwareUpdate(ForgeHomeActivity home) {
        Intent software = tap(home, R.id.softwareUpdateButton);
        assertTrue(software.getBooleanExtra("updateAvailable", false));
        ForgeUpdateSoftwareActivity screen = Robolectric.buildActivity(ForgeUpdateSoftwareActivity.class, software).setup().get();
        screen.findViewById(R.id.updateAppButton).performClick();
        // The app update button fires an ACTION_VIEW intent. Taking it here leaves the firmware
        // screen as the next start.
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
        screen.findViewById(R.id.updateFirmwareButton).performClick();
        return started(screen, ForgeUpdateFirmwareActivity.class);
    }

    @Test
    public void firmwareUpdateFromTheServersRecordEndsWithTheImageOnTheEarbuds() throws Exception {
        byte[] image = new byte[1000];
        // The bytes follow i * 7 and wrap: i = 37 gives 259, stored as 3. The varied values make
        // any byte out of place fail the array compare.
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        ForgeUpdateFirmwareActivity screen = openFirmwareUpdate(offerFirmware(image));
        assertEquals(screen.getString(R.string.instruction_forge_update_firmware_info_2_3, "1.0.1.0"), screen.latestVersionTextView.getText().toString());
        // With 81 in the left battery slot, the low-battery warning stays hidden.
        assertEquals(View.GONE, screen.ensureBatteryTextView.getVisibility());

        screen.startButton.performClick();
        // Completion arrives off the main thread; the image on the earbuds must match byte for
        // byte.
        await(() -> screen.getProgressFinished());
        assertTrue(screen.getDone());
        assertEquals(screen.getString(R.string.instruction_forge_update_firmware_progress_2), screen.progressMessageTextView.getText().toString());
        assertArrayEquals(image, earbuds.installedImage);

        screen.doneButton.performClick();
        // Done disconnects the earbuds and sends the user back to the device list.
        assertEquals(0, device.getConnectionState());
        assertEquals(SelectBudActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firmwareUpdateWithALowBatteryWarnsAndDoesNotStart() throws Exception {
        // 30 in the left battery slot, set before connecting, makes the screen warn and refuse to
        // start.
        earbuds.putForge(BATTERY_LEVELS, new byte[] { 4, 30, 73 });
        ForgeUpdateFirmwareActivity screen = openFirmwareUpdate(offerFirmware(new byte[100]));
        assertEquals(View.VISIBLE, screen.ensureBatteryTextView.getVisibility());

        screen.startButton.performClick();
        // One second of looper time gives an update the chance to begin; none must.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(screen.getInProgress());
        assertEquals(null, earbuds.installedImage);
    }

    /** A photo of the QR code of the text, as a file. */
    File qrPhoto(String text) throws Exception {
        // ZXing encodes the text into a 400×400 module matrix.
        com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter()
                .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                // Set modules become black pixels and unset ones white.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // newFile throws if the name already exists, so this helper runs once per test.
        File photo = folder.newFile("qr.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Android ignores the quality argument for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    @Test
    public void equalizerQrScannedFromAPhotoBecomesACustomPresetOnTheEarbuds() throws Exception {
        // A back camera is registered before the scan screen opens.
        PhoneHost.backCamera();
        ForgeHomeActivity home = connectAndOpenHome();
        home.findViewById(R.id.equalizerPanel).performClick();
        ForgeEqualizerActivity equalizer = started(home, ForgeEqualizerActivity.class);
        equalizer.findViewById(R.id.scanButton).performClick();
        // Peeked so it can be passed back with the result; started then consumes it.
        Intent scanIntent = shadowOf(equalizer).peekNextStartedActivity();
        ForgeEqualizerQRScanActivity scan = started(equalizer, ForgeEqualizerQRScanActivity.class);

        scan.findViewById(R.id.loadPhotoButton).performClick();
        Intent pick = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked photo's file URI comes back as the pick result. The expected bands below
        // repeat the first seven numbers of the encoded list.
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(qrPhoto("xround-eq:1:3,2,1,0,-1,-2,-3,0,0,0"))));
        await(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());

        // Handing back the scan result with the original scan intent lets the equalizer match it
        // to its request.
        shadowOf(equalizer).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) equalizer.getSupportFragmentManager().findFragmentByTag("SelectCustomPresetDialog");
        dialog.getDialog().findViewById(R.id.preset1Button).performClick();
        int[] expected = { 3, 2, 1, 0, -1, -2, -3 };
        // Band 6 must reach -3 × 60 = -180; all seven bands are then compared.
        await(() -> earbuds.bandGains[6] == -3 * 60);
        for (int band = 0; band < 7; band++) {
            assertEquals(expected[band] * 60, earbuds.bandGains[band]);
        }
        assertEquals(Equalizer2.CUSTOM_PRESET_INDEX, equalizer.equalizer.getPresetIndex());
    }

    @Test
    public void connectWithoutEarbudsInReachShowsTheError() throws Exception {
        // Emptied before the tap, so the connect attempt finds no earbuds.
        ForgeEarbuds.IN_REACH.clear();
        await(() -> !list.getDeviceListAdapter().getItems().isEmpty());
        card().connectButton.performClick();
        // The card shows the error text, keeps its Connect button and starts no screen.
        await(() -> list.getString(R.string.error).equals(card().stateTextView.getText().toString()));
        assertEquals(View.VISIBLE, card().connectButton.getVisibility());
        assertEquals(null, shadowOf(list).peekNextStartedActivity());
    }

    @Test
    public void earbudsThatGoAwayCloseTheHomeAndLeaveTheCardDisconnected() throws Exception {
        ForgeHomeActivity home = connectAndOpenHome();
        // Turning the earbuds off drops the connection; the home closes and the card shows the
        // disconnected text.
        earbuds.switchOff();
        await(() -> device.getConnectionState() == 0);
        assertTrue(home.isFinishing());
        assertEquals(list.getString(R.string.disconnected), card().stateTextView.getText().toString());
    }

    @Test
    public void batteryAncAndTheTimersEndThatTheEarbudsNotifyReachTheScreens() throws Exception {
        // A two-second countdown, saved before connecting so the home reads it.
        app.getSharedPreferences("data", 0).edit().putInt("countdown_initial_value", 2).commit();
        ForgeHomeActivity home = connectAndOpenHome();

        // Changed after connecting; the card follows to 30%.
        earbuds.putForge(BATTERY_LEVELS, new byte[] { 4, 21, 73 });
        await(() -> "30%".equals(card().leftBatteryTextView.getText().toString()));

        // Clearing the ANC state's second byte moves the controller's level to 19.
        earbuds.put(ANC_STATE, new byte[] { 1, 0 });
        await(() -> Integer.valueOf(19).equals(device.getAncLevel()));

        home.findViewById(R.id.playImageView).performClick();
        await(() -> home.countdownHolder.getRunning());
        // The earbuds count the two seconds down themselves and tell when the timer ends.
        for (int i = 0; i < 100 && home.countdownHolder.getRunning(); i++) {
            // Real sleeps, since the earbuds count down on their own clock: at most 100 × 50 ms =
            // 5 s, idling the looper after each.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(home.countdownHolder.getRunning());
        // Once the timer ends, the first byte of vendor value 3 reads 0.
        assertEquals(0, earbuds.getForge(3)[0]);
    }
}
