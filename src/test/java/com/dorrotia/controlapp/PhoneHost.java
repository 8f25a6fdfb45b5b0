package com.dorrotia.controlapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.media.AudioManager;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import lorvevel.spp.RaceEarbuds;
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

    /**
     * The phone's audio output: 48 kHz in bursts of 192 frames (a test names it in
     * {@code @Config(shadows = PhoneHost.Audio.class)}); the rest is Robolectric's AudioManager.
     */
    @Implements(AudioManager.class)
    public static class Audio extends ShadowAudioManager {
        @Implementation
        protected String getProperty(String key) {
            switch (key) {
                case AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE: return "48000";
                case AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER: return "192";
                default: return null;
            }
        }
    }

    /** Turns Bluetooth on, grants the app's permissions and lets AeroService bind. */
    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        adapter().enable();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        // As on Android, a bind creates the service (AeroService then takes the app's earbuds in
        // onBind) and the last unbind destroys it.
        System.setProperty("robolectric.bindRealServices", "true");
        return app;
    }

    /** The host's photo library: a picked photo is decoded from its Uri's stream, as on Android. */
    @Implements(MediaStore.Images.Media.class)
    public static class PhotoLibrary {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The phone's back camera, as CameraX needs to find and start it. */
    public static void backCamera() {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = Shadow.extract(back);
        camera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        camera.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[] {ImageFormat.YUV_420_888, ImageFormat.PRIVATE}) {
            sizes.addOutputSize(format, new Size(320, 240)).addOutputSize(format, new Size(640, 360));
        }
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", back);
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
