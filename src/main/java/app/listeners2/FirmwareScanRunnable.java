package app.listeners2;

import android.bluetooth.le.BluetoothLeScanner;

import bluetooth.BudConnection;
import app.file.AppUtils;

import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.UpdateFirmware2Activity;

public final class FirmwareScanRunnable implements Runnable {
    public final int mode;
    public final UpdateFirmware2Activity activity;

    public FirmwareScanRunnable(UpdateFirmware2Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Switch matching is by value, not label order, so mode 0 still reaches case 0 even though
        // default is written first.
        switch (mode) {
            default: {
                BluetoothLeScanner scanner = activity.getScanner();
                // getScanner may return null. Then no scan is stopped, but the progress text is
                // still updated.
                if (scanner != null) {
                    scanner.stopScan(activity.scanCallback);
                }
                activity.updateProgressOnUi(R.string.instruction_update_firmware_3_2_3, false);
                break;
            }
            case 0: {
                // isScanning blocks a second start while set. A start also needs both cached
                // indexes non-negative and at least one firmware image present.
                if (!activity.isScanning &&
                        activity.cachedIndexes[0] >= 0 && activity.cachedIndexes[1] >= 0 &&
                        (activity.firmwareImages[0] != null || activity.firmwareImages[1] != null)) {
                    activity.isScanning = true;
                    BudConnection budConnection = activity.firmwareSession;
                    byte[] command = AppUtils.intsToBytes(128, 193, 0);
                    budConnection.enqueueWrite(command);
                    // The next step is posted on the main handler 200 ms after the write is
                    // queued: the LE scan for both buds starts, and the other mode ends it as a
                    // failure unless scanCallback finds both first and removes that timeout.
                    activity.mainHandler.postDelayed(() -> {
                        BluetoothLeScanner leScanner = activity.getScanner();
                        if (leScanner != null) {
                            leScanner.startScan(activity.scanCallback);
                        }
                        activity.mainHandler.postDelayed(new FirmwareScanRunnable(activity, 1), 30000L);
                    }, 200L);
                }
            }
        }
    }
}
