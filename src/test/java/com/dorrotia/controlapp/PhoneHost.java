package com.dorrotia.controlapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import lorvevel.spp.RaceEarbuds;

import com.dorrotia.controlapp.aero.AeroService;

/**
 * The host's part of a job's test: the phone as a user holds it. Bluetooth is on, the app's
 * permissions are granted, AeroService binds as Android binds it, and earbuds are bonded and
 * connected under the model names that SelectBudActivity lists.
 */
public final class PhoneHost {
    public static final String AERO = "XROUND_AERO";
    public static final String FORGE = "XROUND FORGE";
    public static final String VOCA = "XROUND VOCA";
    public static final String AERO_PRO = "XROUND AERO PRO";
    public static final String TREK = "XROUND TREK";
    public static final String FORGE_PRO = "XROUND FORGE PRO";

    private PhoneHost() {
    }

    /** Turns Bluetooth on, grants the app's permissions and lets AeroService bind. */
    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        adapter().enable();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AeroService.class),
                Robolectric.buildService(AeroService.class).create().get().onBind(null));
        return app;
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Earbuds bonded and connected at the address under the name; type is the device type
     * (BluetoothDevice.DEVICE_TYPE_CLASSIC, _LE or _DUAL).
     */
    public static BluetoothDevice bond(String address, String name, int type) {
        BluetoothAdapter adapter = adapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(type);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadow.setConnected(true);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /**
     * Puts the earbuds on the far end of an RFCOMM socket the phone opened; false when they are
     * already linked or switched off. They read what the app writes 50 ms late, as over the air:
     * an answer never arrives before the app has marked its command as sent.
     */
    public static boolean link(RaceEarbuds buds, BluetoothSocket socket) {
        InputStream fromApp = new FilterInputStream(shadowOf(socket).getOutputStreamSink()) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int count = super.read(b, off, len);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return count;
            }
        };
        return buds.attach(fromApp, shadowOf(socket).getInputStreamFeeder());
    }
}
