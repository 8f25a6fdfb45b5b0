/*
 * Switches the tone on at the calibrated amplitude for its frequency and level, shows a countdown
 * starting at 3, and after one second posts DeferredTask(3, 2) on the activity's stepHandler.
 */
package app.rennorio.internal;

import app.dispatch.DeferredTask;

import com.dorrotia.controlapp.audio.TonePlayer;
import com.dorrotia.controlapp.rennorio.Rennorio1Activity;

public final class TonePlayTask implements Runnable {
    public final Rennorio1Activity activity;
    public final float frequency;
    public final float level;

    public TonePlayTask(Rennorio1Activity activity, float frequency, float level) {
        this.activity = activity;
        this.frequency = frequency;
        this.level = level;
    }

    @Override
    public void run() {
        Rennorio1Activity activity = this.activity;
        TonePlayer.setAmplitude(activity.calibration.getAmplitude(frequency, level));

        activity.showCountDown(3);
        activity.stepHandler.postDelayed(new DeferredTask(3, 2, activity), 1000L);
    }
}
