package handlers;

import android.content.Context;

import app.listeners2.FirmwareProgressTracker;
import ble.connection.BleConnection;
import ble.device.DeviceSession;
import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.UpdateFirmware2Activity;
import sytevo.FirmwareFile;
import sytevo.FirmwareUpdater;

/**
 * The Aero firmware update, run on its own thread once both buds were found (written for the
 * build: UpdateFirmware2Activity starts it as FirmwareStartRunnable(activity, 0, context) but the
 * first commit holds no file of it). It links to each bud over BLE, hands each the image of its
 * side (cachedIndexes maps a found bud to its side), flashes them, reboots the buds and opens the
 * result screen.
 */
public final class FirmwareStartRunnable implements Runnable {
    public final UpdateFirmware2Activity activity;
    public final int kind;
    public final Context context;

    public FirmwareStartRunnable(UpdateFirmware2Activity activity, int kind, Context context) {
        this.activity = activity;
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            FirmwareUpdater[] updaters = new FirmwareUpdater[2];
            FirmwareFile[] files = new FirmwareFile[2];
            double total = 0;
            for (int i = 0; i < 2; i++) {
                byte[] image = activity.firmwareImages[activity.cachedIndexes[i]];
                if (image != null) {
                    files[i] = new FirmwareFile(image);
                    for (Object section : files[i].getImagesByType()) {
                        total += ((firmware.image.ImageInfo) section).data.length;
                    }
                }
            }
            FirmwareProgressTracker tracker = new FirmwareProgressTracker(activity, 2, Math.max(1, total));
            for (int i = 0; i < 2; i++) {
                BleConnection connection = new BleConnection(context, activity.scanDevices[i], i);
                activity.connections[i] = connection;
                DeviceSession session = connection.getDevice();
                session.progressListener = new FirmwareProgressTracker(tracker, i);
                updaters[i] = session;
            }
            FirmwareUpdater.flashDevices(updaters, files);
            activity.sendRebootCommand();
            activity.updateProgressOnUi(R.string.instruction_update_firmware_3_1_1, true);
        } catch (Exception e) {
            e.printStackTrace();
            activity.updateProgressOnUi(R.string.instruction_update_firmware_3_1_2, false);
        }
    }
}
