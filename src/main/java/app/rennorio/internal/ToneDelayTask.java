/*
 * Mutes the tone by setting the amplitude to 0, then after 250 ms posts a ToneStepTask with the
 * same level, index and frequencies. ToneStepTask plays a tone for 500 ms and this task adds a 250
 * ms gap, so the pair steps through each frequency in turn.
 */
package app.rennorio.internal;

import com.dorrotia.controlapp.audio.TonePlayer;
import com.dorrotia.controlapp.rennorio.Rennorio1Activity;

public final class ToneDelayTask implements Runnable {
    public final Rennorio1Activity activity;
    public final int index;
    public final float[] frequencies;
    public final float level;

    public ToneDelayTask(float level, int index, Rennorio1Activity activity, float[] frequencies) {
        this.activity = activity;
        this.index = index;
        this.frequencies = frequencies;
        this.level = level;
    }

    @Override
    public void run() {
        int[] i = Rennorio1Activity.questionIds;
        Rennorio1Activity activity = this.activity;
        TonePlayer.setAmplitude(0);

        activity.stepHandler.postDelayed(new ToneStepTask(level, index, activity, frequencies), 250L);
    }
}
