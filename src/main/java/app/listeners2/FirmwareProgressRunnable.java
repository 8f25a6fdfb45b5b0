/*
 * Sets the firmware progress bar width and percentage label on UpdateFirmware2Activity from a
 * progress fraction captured at construction. It changes views, so it has to run on the UI thread.
 */
package app.listeners2;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.UpdateFirmware2Activity;

public final class FirmwareProgressRunnable implements Runnable {
    private final UpdateFirmware2Activity activity;
    private final double progress;

    public FirmwareProgressRunnable(UpdateFirmware2Activity activity, double progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public final void run() {
        UpdateFirmware2Activity activity = this.activity;
        double progress = this.progress;
        activity.progressImageView.setVisibility(View.VISIBLE);
        int backgroundWidth = activity.progressBackgroundImageView.getWidth();
        int backgroundHeight = activity.progressBackgroundImageView.getHeight();
        // The bar never drops below the background's height and fills the width at 1. For example,
        // width 300, height 20 and progress 0.5 give round(280 × 0.5 + 20) = 160. Values outside
        // 0..1 go past those ends.
        int progressWidth = (int) Math.round(((backgroundWidth - backgroundHeight) * progress) + backgroundHeight);
        ConstraintLayout.LayoutParams barLayout = new ConstraintLayout.LayoutParams(progressWidth, backgroundHeight);
        activity.progressImageView.setLayoutParams(barLayout);
        // The label shows progress × 100 rounded, so 0.456 shows 46.
        activity.progressTextView.setText(
                activity.getResources().getString(R.string.instruction_update_firmware_2_2_2,
                        (int) Math.round(progress * 100.0))
        );
    }
}
