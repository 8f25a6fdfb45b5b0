/*
 * Moves the firmware update on from UpdateFirmware2Activity: when run, it starts
 * UpdateFirmware3Activity with the outcome in the "success" boolean and "message" int extras, then
 * finishes the current activity so only the result screen remains.
 */
package app.listeners2;

import android.content.Intent;

import com.dorrotia.controlapp.UpdateFirmware2Activity;
import com.dorrotia.controlapp.UpdateFirmware3Activity;

public final class FirmwareDoneRunnable implements Runnable {
    public final UpdateFirmware2Activity activity;
    public final boolean success;
    public final int message;

    public FirmwareDoneRunnable(UpdateFirmware2Activity activity, boolean success, int message) {
        this.activity = activity;
        this.success = success;
        this.message = message;
    }

    @Override
    public void run() {
        Intent intent = new Intent(activity, UpdateFirmware3Activity.class);
        intent.putExtra("success", success);
        intent.putExtra("message", message);
        activity.startActivity(intent);
        activity.finish();
    }
}
