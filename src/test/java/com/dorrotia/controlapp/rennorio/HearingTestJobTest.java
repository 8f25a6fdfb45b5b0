package com.dorrotia.controlapp.rennorio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import accountserver.AccountServer;
import app.model2.HearingResult;
import bluetooth.AeroEarbuds;
import app.bud.control.EarphoneViewHolder;
import com.dorrotia.controlapp.AccountTesting;
import com.dorrotia.controlapp.DevicePrimaryActivity;
import com.dorrotia.controlapp.PhoneHost;
import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.SelectBudActivity;

/** The hearing test, from the Aero screen's tailor entry to the gains on the earbuds and the result on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneHost.Audio.class)
public class HearingTestJobTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    private AccountServer server;
    private Application app;
    private AeroEarbuds buds;
    private SelectBudActivity list;

    @Before
    public void openAeroScreen() {
        server = AccountServer.start(0);
        System.setProperty("api.base", server.baseUrl());
        app = PhoneHost.start();
        AccountTesting.logInAnn(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        buds = new AeroEarbuds(ADDRESS, PhoneHost.AERO);
        // The custom equalizer is on; its bands hold no valid layout until the app writes one.
        buds.setRegister(1, 1, (byte) 1);
        buds.setRegister(1, 3, new byte[50]);
        // Connect on the device list's card; the card opens the Aero screen.
        PhoneHost.bond(ADDRESS, PhoneHost.AERO, BluetoothDevice.DEVICE_TYPE_LE);
        list = Robolectric.buildActivity(SelectBudActivity.class).setup().get();
        wait(10);
        ((EarphoneViewHolder) ((RecyclerView) list.findViewById(R.id.deviceListView)).findViewHolderForAdapterPosition(0))
                .connectButton.performClick();
        wait(1000);
    }

    @After
    public void stopServer() {
        System.clearProperty("api.base");
        server.stop();
    }

    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The screen that the app started last, created and shown. */
    private <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        wait(0);
        return activity;
    }

    private static void tap(Activity screen, int id) {
        View button = screen.findViewById(id);
        assertTrue(button.isShown());
        button.performClick();
    }

    /**
     * Plays one frequency of the threshold test: + heard, - not heard, then the counts of tones
     * heard in the two rounds of three.
     */
    private static void answer(Rennorio1Activity screen, String answers) {
        for (char answer : answers.toCharArray()) {
            wait(5000);
            tap(screen, answer == '+' ? R.id.yesButton : answer == '-' ? R.id.noButton
                    : new int[] {R.id.zeroButton, R.id.oneButton, R.id.twoButton, R.id.threeButton}[answer - '0']);
        }
    }

    /** The band gains that the earbuds hold. */
    private byte[] gains() {
        byte[] gains = new byte[10];
        for (int i = 0; i < 10; i++) {
            gains[i] = buds.register(1, 3)[5 * i + 3];
        }
        return gains;
    }

    @Test
    public void tailorRunsTheTestAndSendsTheGainsToTheEarbudsAndTheServer() throws Exception {
        ActivityController<DevicePrimaryActivity> aero = Robolectric.buildActivity(DevicePrimaryActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        DevicePrimaryActivity screen = aero.get();
        wait(1000);
        assertTrue(screen.presetDropdownButton.isEnabled());
        screen.presetDropdownButton.performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tailorButton).performClick();

        aero.pause().stop();
        NoiseActivity noise = next(NoiseActivity.class);
        tap(noise, R.id.nextStepButton);
        tap(next(RennorioIntroActivity.class), R.id.nextStepButton);

        Rennorio1Activity tones = next(Rennorio1Activity.class);
        // Right ear, then left: 311, 500, 800, 1200, 3000 and 7500 Hz.
        for (String frequency : new String[] {"-+11", "-+22", "+-12", "+-33", "-+22", "--------",
                "-+22", "-+22", "+-12", "+-33", "+-33", "--------"}) {
            answer(tones, frequency);
        }

        Rennorio2Activity high = next(Rennorio2Activity.class);
        // Right ear: heard up to 13 kHz, then 13.5 kHz is the highest; left ear: 8 kHz not heard.
        for (char answer : "++++++-+--".toCharArray()) {
            wait(600);
            tap(high, answer == '+' ? R.id.yesButton : R.id.noButton);
        }
        wait(600);

        RennorioResultActivity result = next(RennorioResultActivity.class);
        HearingResult hearing = new Gson().fromJson(app.getSharedPreferences("data", 0).getString("rennorio", null), HearingResult.class);
        assertArrayEquals(new float[] {45, 42.5f, 40, 35, 42.5f, 80}, hearing.getRight(), 0);
        assertArrayEquals(new float[] {42.5f, 42.5f, 40, 35, 35, 80}, hearing.getLeft(), 0);
        assertEquals(43, hearing.getHearingAge(), 0);
        // Band 0 continues the line through bands 1 and 2 (scaled 1.17 and 1): -5 + 0.64 gives -4.
        assertArrayEquals(new byte[] {-4, 1, 1, 1, 0, -4, 3}, result.levels);
        wait(1000);
        assertArrayEquals(new byte[] {-4, 1, 1, 1, 0, -4, 3, 3, 3, 11}, gains());

        // The result as the server got it: whole dB, the hearing age and the earbuds.
        JsonObject sent = AccountTesting.await(() -> server.savedSettings("app_tailorID", "ann@mail.test", ADDRESS));
        assertNotNull(sent);
        String[] right = new String[6];
        String[] left = new String[6];
        for (int i = 0; i < 6; i++) {
            right[i] = sent.get("right_freq_" + (i + 1)).getAsString();
            left[i] = sent.get("left_freq_" + (i + 1)).getAsString();
        }
        assertArrayEquals(new String[] {"45", "42", "40", "35", "42", "80"}, right);
        assertArrayEquals(new String[] {"42", "42", "40", "35", "35", "80"}, left);
        assertEquals("43", sent.get("HearingAge").getAsString());
        assertEquals(app.getString(R.string.device_name_aero_tws), sent.get("userDeviceName").getAsString());

        // Yes keeps the gains: the Aero screen comes back with them as its tailored preset.
        tap(result, R.id.yesButton);
        aero.restart().newIntent(shadowOf(app).getNextStartedActivity()).resume();
        wait(1000);
        assertEquals(-1001, screen.presetDropdownButton.getSelectedTag());
        assertArrayEquals(new byte[] {-4, 1, 1, 1, 0, -4, 3, 3, 3, 11}, gains());
    }
}
