/*
 * Runs the transfer step of a firmware update: it downloads firmware images, matches Bluetooth LE
 * scan results against the session address, and shows progress. onDisconnected binds the
 * BudConnection from the service and starts FirmwareDownloadTask, whose result goes to
 * stateCallback. It then either calls onConnected2 at once or first calls requestVersion.
 * onConnected2 fixes the side order in cachedIndexes and posts FirmwareScanRunnable. When both
 * scan slots are filled, scanning stops and FirmwareStartRunnable runs on a new thread, while
 * background work reports to the screen through updateProgressOnUi.
 */
package com.dorrotia.controlapp;

import app.file.ContextAsyncTask;
import app.listeners2.FirmwareDoneRunnable;
import app.listeners2.FirmwareScanRunnable;
import app.listeners2.ResultHandler;
import handlers.FirmwareStartRunnable;
import app.model2.DeviceSettings;
import app.devices.DeviceStore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bluetooth.BudConnection;

import com.dorrotia.controlapp.aero.BaseActivity;

import sytevo.PatternMatcher;
import ble.device.BleDevice;
import ble.device.DeviceSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateFirmware2Activity extends BaseActivity implements BudConnection.BudListener {
    public static final int defaultFlag = 0;

    public ImageView progressBackgroundImageView;
    public ImageView progressImageView;
    public TextView progressTextView;

    public boolean isScanning;
    public byte[][] firmwareImages = new byte[2][];
    public BudConnection firmwareSession;

    /**
     * Holds -1 in both entries until onConnected2 stores the side order; from then on the two
     * entries sum to 1.
     */
    public final int[] cachedIndexes = new int[] { -1, -1 };

    /**
     * Created during activity construction on the main thread, so runnables posted to it run
     * there; removeCallbacksAndMessages(null) in the scan callback clears every pending post at
     * once.
     */
    public final Handler mainHandler = new Handler();
    /**
     * Slot 0 takes the device with the session's exact address and slot 1 the one differing only
     * in byte 3 by one; a filled slot is never replaced here.
     */
    public final BluetoothDevice[] scanDevices = new BluetoothDevice[2];
    /**
     * Only slot 0 is read in this class, by sendRebootCommand.
     */
    public final BleDevice[] connections = new BleDevice[2];

    public final ResultHandler stateCallback = new ResultHandler(this, 3);

    /**
     * Can be called from any thread, because runOnUiThread runs the FirmwareDoneRunnable, carrying
     * the done flag and message resource id, on the UI thread.
     */
    public final void updateProgressOnUi(int errorMessageResId, boolean isDone) {
        runOnUiThread(new FirmwareDoneRunnable(this, isDone, errorMessageResId));
    }

    /**
     * Returns null when there is no Bluetooth service, no adapter, or the adapter is disabled, so
     * callers must check before using the scanner.
     */
    public final BluetoothLeScanner getScanner() {
        BluetoothManager manager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);

        if (manager == null)
            return null;

        BluetoothAdapter adapter = manager.getAdapter();

        if (adapter == null || !adapter.isEnabled())
            return null;

        return adapter.getBluetoothLeScanner();
    }

    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public final void onScanResult(int callbackType, ScanResult scanResult) {
            super.onScanResult(callbackType, scanResult);

            BluetoothDevice device = scanResult.getDevice();
            // Addresses are parsed as six hex pairs taken two characters at offsets 0, 3, 6 and so
            // on; "12:34:56:78:9A:BC" gives 0x12, 0x34, 0x56, 0x78, 0x9A, 0xBC.
            String macAddress = firmwareSession.getAddress();
            byte[] addressBytes = new byte[6];

            for (int i = 0; i < 6; i++)
                addressBytes[i] = (byte)Integer.parseInt(macAddress.substring(i * 3, i * 3 + 2), 16);

            byte[] addressBytes2 = new byte[6];

            for (int i = 0; i < 6; i++)
                addressBytes2[i] = (byte)Integer.parseInt(device.getAddress().substring(i * 3, i * 3 + 2), 16);

            // An exact match needs all six bytes equal; such a device has a byte-3 difference of
            // 0, so it can never also fill slot 1.
            if (scanDevices[0] == null) {
                boolean matches = true;

                for (int i = 0; i < 6; i++) {
                    if (addressBytes[i] != addressBytes2[i]) {
                        matches = false;
                        break;
                    }
                }

                if (matches)
                    scanDevices[0] = device;
            }

            if (scanDevices[1] == null) {
                boolean matches = true;

                // Byte 3 is skipped here and checked below after masking with 0xFF, so 0x78
                // against 0x79 differs by 1 and matches, 0x78 against 0x7A does not, and 0xFF
                // against 0x00 differs by 255 and does not.
                for (int i = 0; i < 6; i++) {
                    if (i == 3)
                        continue;

                    if (addressBytes[i] != addressBytes2[i]) {
                        matches = false;
                        break;
                    }
                }

                // The second device's address differs only in byte 3, by exactly one
                if (matches && Math.abs((addressBytes[3] & 0xFF) - (addressBytes2[3] & 0xFF)) != 1)
                    matches = false;

                if (matches)
                    scanDevices[1] =  device;
            }

            boolean hasScanDevices = (scanDevices[0] != null) && (scanDevices[1] != null);

            if (hasScanDevices) {
                // Every pending post on mainHandler is dropped before the scan is stopped, so
                // nothing queued earlier runs after both devices are found.
                mainHandler.removeCallbacksAndMessages(null);

                BluetoothLeScanner scanner = getScanner();

                if (scanner != null)
                    scanner.stopScan(scanCallback);

                // FirmwareStartRunnable runs on a new thread rather than inside the scan callback.
                new Thread(new FirmwareStartRunnable(UpdateFirmware2Activity.this, 0, UpdateFirmware2Activity.this)).start();
            }
        }
    };

    /**
     * Sends a fixed command frame over connections[0] and then calls awaitMatch on the
     * PatternMatcher taken from the session before sending. Does nothing when slot 0 is empty, and
     * any exception is only printed.
     */
    public final void sendRebootCommand() {
        try {
            BleDevice channel = connections[0];

            if (channel != null) {
                DeviceSession session = channel.getDevice();
                PatternMatcher matcher = session.getPatternMatcher();
                session.sendCommand("[OTA_CMD_REBOOT]", new byte[] { (byte)0x50, (byte)0x41, (byte)0x06, (byte)0x00, (byte)0x02, (byte)0x00, (byte)0x3c, (byte)0x01 });
                matcher.awaitMatch();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_firmware2);

        progressBackgroundImageView = findViewById(R.id.progressBackgroundImageView);
        progressImageView = findViewById(R.id.progressImageView);
        progressTextView = findViewById(R.id.progressTextView);

        // The progress image starts hidden and the text shows the first instruction until
        // updateProgressOnUi changes them.
        progressImageView.setVisibility(View.INVISIBLE);
        progressTextView.setText(R.string.instruction_update_firmware_2_2_1);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (firmwareSession != null)
            firmwareSession.listeners.remove(this);
    }

    public void onGoBack(View view) {
        finish();
    }

    /**
     * Empty override, so the back key does not leave this screen; onGoBack still finishes it.
     */
    @Override
    public final void onBackPressed() {
    }

    @Override
    public final void onDisconnected() {
        // Without a session from aeroService there is nothing to update and the screen closes.
        firmwareSession = (aeroService != null) ? aeroService.gattSession : null;

        if (firmwareSession == null) {
            finish();
            return;
        }

        firmwareSession.addListener(this);

        // Firmware URLs come from the settings stored for the session's address; a null
        // FirmwareInfo makes the download task yield null.
        DeviceSettings.FirmwareInfo firmwareInfo = new DeviceStore(this).getDeviceState(UpdateFirmware2Activity.this.firmwareSession.getAddressString());

        new FirmwareDownloadTask(this, stateCallback).execute(new DeviceSettings.FirmwareInfo[] { firmwareInfo });

        // onConnected2 uses lastCommand as an array index, so it is called directly only when
        // lastCommand is not -1; otherwise requestVersion is sent instead.
        if (firmwareSession.lastCommand != -1)
            onConnected2();
        else
            firmwareSession.requestVersion();
    }

    @Override
    public final void onDisconnected2() {
    }

    @Override
    public final void onPropertyChanged(BudConnection.BudProperty property) {
    }

    @Override
    public final void onConnected2() {
        // lastCommand 0 gives cachedIndexes {0, 1}, and lastCommand 1 gives {1, 0}.
        int firstIndex = firmwareSession.lastCommand;
        cachedIndexes[0] = firstIndex;
        cachedIndexes[1] = 1 - firstIndex;

        mainHandler.post(new FirmwareScanRunnable(this, 0));
    }

    @Override
    public final void onUpdated() {
    }

    @Override
    public final void onReady() {
    }

    /**
     * Fetches up to two images, slot 0 from the left URL and slot 1 from the right.
     */
    public static final class FirmwareDownloadTask extends ContextAsyncTask<DeviceSettings.FirmwareInfo, Void, byte[][]> {
        public FirmwareDownloadTask(Context context, ResultHandler callback) {
            super(context, callback);
        }

        /**
         * Returns true only after a 200 response whose whole body is stored in out[idx]; a
         * malformed URL, any other status or any exception returns false and leaves out[idx]
         * untouched. Once opened, the connection is disconnected in the finally block on every
         * path.
         */
        public static boolean downloadFile(byte[][] out, int idx, String url) {
            URL urlObj;

            try {
                urlObj = new URL(url);
            }
            catch (MalformedURLException ex) {
                return false;
            }

            try {
                HttpURLConnection urlConnection = (HttpURLConnection)urlObj.openConnection();

                try {
                    urlConnection.setUseCaches(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Connection", "Keep-Alive");
                    urlConnection.setRequestProperty("Cache-Control", "no-cache");

                    int status;

                    // On an IOException the status is read a second time; if that also throws, the
                    // outer catch returns false.
                    try {
                        status = urlConnection.getResponseCode();
                    }
                    catch (IOException ex) {
                        status = urlConnection.getResponseCode();
                    }

                    if (status != HttpURLConnection.HTTP_OK)
                        return false;

                    InputStream is = urlConnection.getInputStream();
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    byte[] data = new byte[8192];
                    int length;

                    // Copies the body in chunks of up to 8192 bytes until read returns -1.
                    while ((length = is.read(data)) != -1)
                        os.write(data, 0, length);

                    is.close();
                    os.close();

                    out[idx] = os.toByteArray();

                    return true;
                }
                finally {
                    urlConnection.disconnect();
                }
            }
            catch (Exception ex) {
                return false;
            }
        }

        @Override
        public final byte[][] doInBackground(DeviceSettings.FirmwareInfo... infos) {
            DeviceSettings.FirmwareInfo info = infos[0];

            if (info == null)
                return null;

            byte[][] images = new byte[2][];

            // A missing URL leaves its slot null without failing, so a left-only info gives
            // {bytes, null}; a failed download on either side makes the whole result null.
            if (info.getUrlLeft() != null && !downloadFile(images, 0, info.getUrlLeft()))
                return null;

            if (info.getUrlRight() != null && !downloadFile(images, 1, info.getUrlRight()))
                return null;

            return images;
        }

        @Override
        public final void onPostExecute(byte[][] images) {
            // Hands the images, or null, to the callback given at construction, stateCallback in
            // this activity.
            notifyResult(images);
        }
    }
}
