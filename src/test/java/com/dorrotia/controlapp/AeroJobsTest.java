package com.dorrotia.controlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import accountserver.AccountServer;
import app.bud.control.EarphoneViewHolder;
import bluetooth.AeroEarbuds;
import ui.dialogs.LeftMenuView;

/** The Aero jobs from the device list, with the Aero earbuds stand-in and the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AeroJobsTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private AccountServer server;
    private Application app;
    private AeroEarbuds buds;
    private SelectBudActivity list;
    private EarphoneViewHolder card;
    private DevicePrimaryActivity screen;

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The activity that from started last, created and shown. */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(10);
        return activity;
    }

    /** Ann's phone with the earbuds bonded; the device list shows their card, Connect is tapped and the card opens the device screen. */
    @Before
    public void connect() {
        server = AccountServer.start(0);
        System.setProperty("api.base", server.baseUrl());
        app = PhoneHost.start();
        AccountTesting.logInAnn(app);
        PhoneHost.bond(ADDRESS, PhoneHost.AERO, BluetoothDevice.DEVICE_TYPE_LE);
        buds = new AeroEarbuds(ADDRESS, PhoneHost.AERO);
        buds.setRegister(0, 2, "Ann's buds".getBytes());
        buds.millivolts[1] = 3750;
        list = Robolectric.buildActivity(SelectBudActivity.class).setup().get();
        idle(10);
        card = (EarphoneViewHolder) ((RecyclerView) list.findViewById(R.id.deviceListView)).findViewHolderForAdapterPosition(0);
        card.connectButton.performClick();
        idle(1000);
        screen = open(list, DevicePrimaryActivity.class);
    }

    @After
    public void stopServer() {
        System.clearProperty("api.base");
        server.stop();
    }

    @Test
    public void connectShowsNameBatteryAndFirmwareOfTheEarbuds() {
        assertEquals("Ann's buds", card.nameTextView.getText().toString());
        assertEquals("80%", card.leftBatteryTextView.getText().toString());
        assertEquals("50%", card.rightBatteryTextView.getText().toString());
        assertFalse(screen.isFinishing());
        screen.onShowMenu(screen.findViewById(R.id.showMenuButton));
        LeftMenuView menu = screen.controlView;
        assertEquals("80%", menu.leftBatteryTextView.getText().toString());
        assertEquals("50%", menu.rightBatteryTextView.getText().toString());
        assertEquals("1.3.60", server.savedSettings("app_product_info_V1_3", "ann@mail.test", ADDRESS).getAsJsonObject("firmwareVersion").get("left").getAsString());
    }
}
