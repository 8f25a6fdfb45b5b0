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
import android.content.Intent;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import accountserver.AccountServer;
import app.earphone.ui.EarphoneModel;
import app.model2.Equalizer2;
import app.model2.GestureConfig;
import dropdown.DropdownButtonPopup;
import com.dorrotia.controlapp.forge.ForgeEqualizerActivity;
import com.dorrotia.controlapp.forge.ForgeSettingsActivity;
import com.dorrotia.controlapp.forge.ForgeSoundEffectActivity;
import com.dorrotia.controlapp.forge.ui.ForgeLeakthroughSlider;
import com.dorrotia.controlapp.ui.BandSliderView;
import app.earphone.ui.EarphoneViewHolder;
import com.dorrotia.controlapp.forge.EqualizerController;
import com.dorrotia.controlapp.forge.ForgeCountdownActivity;
import com.dorrotia.controlapp.forge.ForgeHomeActivity;
import link.ForgeEarbuds;

/**
 * The Forge jobs as a user runs them: Forge earbuds bonded and connected under the Forge model
 * name, the stand-in earbuds in reach at that address, the device list (SelectBudActivity) open;
 * Connect tapped on the card, then the card, then each screen's controls.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgeJobsTest {
    static final String ADDRESS = "00:11:22:33:44:66";
    /** Vendor data types of the earbuds (deviceinfo.DeviceInfoType). */
    static final int BUTTON_CONFIG = 1, MODEL = 2, BATTERY_LEVELS = 4, EAR_DETECTION = 5, SIDE_TONE = 6;
    /** GAIA v3 command words of the values the GAIA library reads. */
    static final int APPLICATION_VERSION = 5, ANC_STATE = 8 << 9 | 1, ANC_MODE = 8 << 9 | 4, ANC_GAIN = 8 << 9 | 6,
            MULTIPOINT = 13 << 9 | 1;

    AccountServer server;
    Application app;
    ForgeEarbuds earbuds;
    SelectBudActivity list;
    EqualizerController device;

    @Before
    public void earbudsInReach() {
        server = AccountServer.start(0);
        System.setProperty("api.base", server.baseUrl());
        app = PhoneHost.start();
        AccountTesting.logInAnn(app);
        earbuds = new ForgeEarbuds(4, 3, 0);
        earbuds.put(APPLICATION_VERSION, "1.0.0.8".getBytes(StandardCharsets.UTF_8));
        earbuds.put(ANC_STATE, new byte[] { 1, 1 });
        earbuds.put(ANC_MODE, new byte[] { 2 });
        earbuds.put(ANC_GAIN, new byte[] { 96, 96 });
        earbuds.put(MULTIPOINT, new byte[] { 0 });
        earbuds.putForge(MODEL, new byte[] { 2 });
        earbuds.putForge(BATTERY_LEVELS, new byte[] { 4, 81, 73 });
        earbuds.putForge(BUTTON_CONFIG, new byte[] { 1, 2, 3, 1, 2, 3 });
        earbuds.putForge(SIDE_TONE, new byte[] { 0 });
        earbuds.putForge(EAR_DETECTION, new byte[] { 0 });
        ForgeEarbuds.IN_REACH.put(ADDRESS, earbuds);
        PhoneHost.bond(ADDRESS, PhoneHost.FORGE, BluetoothDevice.DEVICE_TYPE_CLASSIC);
        list = Robolectric.buildActivity(SelectBudActivity.class).setup().get();
    }

    @After
    public void endApp() {
        ((App) app).onTerminate();
        ForgeEarbuds.IN_REACH.clear();
        System.clearProperty("api.base");
        server.stop();
    }

    /** Runs the main looper, 50 ms at a time, until the condition holds (for up to ten seconds). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    EarphoneViewHolder card() {
        RecyclerView view = list.findViewById(R.id.deviceListView);
        view.measure(0, 0);
        view.layout(0, 0, 1080, 1920);
        return (EarphoneViewHolder) view.findViewHolderForAdapterPosition(0);
    }

    /** The next screen the activity started, created and resumed. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps Connect on the Forge card; the card opens the home once connected. */
    ForgeHomeActivity connectAndOpenHome() throws InterruptedException {
        await(() -> !list.getDeviceListAdapter().getItems().isEmpty());
        EarphoneModel item = (EarphoneModel) list.getDeviceListAdapter().getItems().get(0);
        device = item.equalizer;
        card().connectButton.performClick();
        await(() -> shadowOf(list).peekNextStartedActivity() != null);
        return started(list, ForgeHomeActivity.class);
    }

    @Test
    public void connectShowsTheEarbudsOnTheCardAndOpensTheHome() throws Exception {
        ForgeHomeActivity home = connectAndOpenHome();
        EarphoneViewHolder card = card();
        assertEquals(list.getString(R.string.connected), card.stateTextView.getText().toString());
        assertEquals("80%", card.leftBatteryTextView.getText().toString());
        assertEquals("80%", card.rightBatteryTextView.getText().toString());
        assertEquals("65%", card.boxBatteryTextView.getText().toString());
        assertNotNull(card.leftImageView.getDrawable());

        assertEquals(device.getDeviceName(), ((TextView) home.findViewById(R.id.deviceDisplayNameTextView)).getText().toString());
        assertEquals(EqualizerController.DeviceModel.HIGH_LEVEL_BLACK.levelName(),
                ((TextView) home.findViewById(R.id.deviceModelNameTextView)).getText().toString());
        assertNotNull(((android.widget.ImageView) home.findViewById(R.id.deviceLeftImageView)).getDrawable());
        assertEquals("1.0.0.8", device.getFirmwareVersion());
    }

    /** Picks the item tagged tag in the popup that the dropdown opened. */
    static void pick(View button, int tag) {
        button.performClick();
        DropdownButtonPopup popup = (DropdownButtonPopup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        for (int i = 0; i < popup.tags.length; i++) {
            if (popup.tags[i] == tag) {
                popup.items[i].performClick();
            }
        }
    }

    /** Drags the slider's thumb up by the distance. */
    static void drag(BandSliderView slider, float up) {
        float y = slider.valueToY(slider.getValue());
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y - up, 0));
    }

    @Test
    public void equalizerPresetAndBandReachTheEarbuds() throws Exception {
        ForgeHomeActivity home = connectAndOpenHome();
        home.findViewById(R.id.equalizerPanel).performClick();
        ForgeEqualizerActivity screen = started(home, ForgeEqualizerActivity.class);

        pick(screen.presetDropdownButton, 2);
        await(() -> earbuds.bandGains[0] == (int) Math.round(Equalizer2.Companion.getPresetGains()[2][0] * 60));
        for (int band = 0; band < 7; band++) {
            assertEquals(Math.round(Equalizer2.Companion.getPresetGains()[2][band] * 60), earbuds.bandGains[band]);
        }

        pick(screen.presetDropdownButton, Equalizer2.CUSTOM_PRESET_INDEX);
        drag(screen.equalizerView.sliders[3], 60);
        double gain = screen.equalizer.getCurrentGains()[3];
        assertTrue(gain > 0);
        await(() -> earbuds.bandGains[3] == (int) Math.round(gain * 60));
    }

    /** Drags the half-circle slider's knob to the point (x, y) of the view. */
    static void drag(ForgeLeakthroughSlider slider, float x, float y) throws ReflectiveOperationException {
        slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888)));
        java.lang.reflect.Field knobX = ForgeLeakthroughSlider.class.getDeclaredField("knobX");
        java.lang.reflect.Field knobY = ForgeLeakthroughSlider.class.getDeclaredField("knobY");
        knobX.setAccessible(true);
        knobY.setAccessible(true);
        long now = SystemClock.uptimeMillis();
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
        assertEquals(View.VISIBLE, screen.soundLeakthroughView.getVisibility());
        assertEquals(EqualizerController.AncMode.BALANCED, screen.soundLeakthroughView.getMode());

        ForgeLeakthroughSlider slider = screen.soundControlHighView.getLeakthroughSlider();
        drag(slider, slider.getWidth() - 1, slider.getHeight() - 1);
        await(() -> earbuds.get(ANC_MODE)[0] == EqualizerController.AncMode.COMFORT.getValue());
        await(() -> screen.soundNoiseModeView.getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.trafficModeButton).performClick();
        await(() -> earbuds.get(ANC_MODE)[0] == EqualizerController.AncMode.TRAFFIC.getValue());

        drag(slider, 0, slider.getHeight() - 1);
        await(() -> earbuds.get(ANC_GAIN)[0] == (byte) (int) EqualizerController.Companion.getNORMAL_GAIN_LEVELS()[0]);
        assertEquals(EqualizerController.AncMode.BALANCED.getValue(), earbuds.get(ANC_MODE)[0]);
        await(() -> !device.getApplying());
        screen.findViewById(R.id.vocalModeButton).performClick();
        await(() -> earbuds.get(ANC_MODE)[0] == EqualizerController.AncMode.VOCAL.getValue());
        assertEquals(1, earbuds.get(ANC_STATE)[1]);
    }

    @Test
    public void settingsSwitchSidetoneEarDetectionMultipointAndResetTheButtons() throws Exception {
        ForgeHomeActivity home = connectAndOpenHome();
        home.findViewById(R.id.goSettingsButton).performClick();
        ForgeSettingsActivity screen = started(home, ForgeSettingsActivity.class);
        await(() -> screen.sidetoneSwitch.isEnabled() && screen.earDetectionSwitch.isEnabled());
        assertTrue(screen.multipointSwitch.isEnabled());
        assertFalse(screen.sidetoneSwitch.isChecked());
        assertTrue(screen.earDetectionSwitch.isChecked());
        assertFalse(screen.multipointSwitch.isChecked());

        screen.sidetoneSwitch.performClick();
        screen.earDetectionSwitch.performClick();
        screen.multipointSwitch.performClick();
        screen.findViewById(R.id.resetSettingsButton).performClick();

        byte[] defaults = GestureConfig.Companion.getDefaultConfig().toByteArray();
        await(() -> java.util.Arrays.equals(defaults, earbuds.getForge(BUTTON_CONFIG)));
        assertArrayEquals(new byte[] { 1 }, earbuds.getForge(SIDE_TONE));
        assertArrayEquals(new byte[] { 1 }, earbuds.getForge(EAR_DETECTION));
        assertArrayEquals(new byte[] { 1 }, earbuds.get(MULTIPOINT));
    }

    /** Taps the lower row of the wheel, which turns it one step on; the frames that follow are drawn. */
    static void tapNext(NumberPicker picker) throws InterruptedException {
        await(() -> picker.getHeight() > 0);
        long now = SystemClock.uptimeMillis();
        float x = picker.getWidth() / 2f, y = picker.getHeight() - 5;
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        View parent = (View) picker.getParent();
        Canvas canvas = new Canvas(Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888));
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
        tapNext(screen.findViewById(R.id.minPicker));
        assertEquals(60, home.countdownHolder.getInitialValue());

        screen.findViewById(R.id.startPauseButton).performClick();
        await(() -> home.countdownHolder.getRunning());
        byte[] status = earbuds.getForge(3);
        assertEquals(1, status[0]);
        assertTrue(((status[1] & 0xFF) << 8 | (status[2] & 0xFF)) > 50);
    }
}
