/*
 * Runs one of two jobs chosen by index. Index 0 reads the SoundMeter level and shows the noise
 * alert group when the level plus 105 is at least 60, hiding it otherwise. It then reposts a new
 * instance on resumeHandler every 200 ms, so polling goes on until that handler's callbacks are
 * removed. Any other index runs step 1 of Rennorio2Activity.
 */
package app.rennorio.internal;

import android.view.View;

import com.dorrotia.controlapp.audio.SoundMeter;
import com.dorrotia.controlapp.rennorio.Rennorio2Activity;

public final class SoundMeterTask implements Runnable {
    public final int index;
    public final Rennorio2Activity activity;

    public SoundMeterTask(Rennorio2Activity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (index) {
            case 0: {
                int i = Rennorio2Activity.initialStep;

                Rennorio2Activity activity = this.activity;
                float volumeDB = SoundMeter.getVolume();

                int calibrationDB = 105;
                float minimumVolumeDB = 60.0F;
                // A reading of -40 gives 65, which is not below 60, so the group is shown; -50
                // gives 55 and hides it. Exactly 60 counts as shown.
                activity.noiseAlertGroup.setVisibility((volumeDB + (float) calibrationDB < minimumVolumeDB) ? View.INVISIBLE : View.VISIBLE);
                // Each round posts a fresh task, so stopping the poll means removing the callbacks
                // from resumeHandler.
                activity.resumeHandler.postDelayed(new SoundMeterTask(activity, 0), 200L);
                break;
            }

            default: {
                int i = Rennorio2Activity.initialStep;
                activity.runStep(1);
                break;
            }

        }
    }
}
