/*
 * Moves the sweep to the next frequency after ToneDelayTask has muted the current one. While
 * frequencies remain, it plays the next one at the same level and schedules another ToneDelayTask
 * after 500 ms. Past the last frequency it shows question 2, the number buttons and the answer
 * buttons.
 */
package app.rennorio.internal;

import android.view.View;

import com.dorrotia.controlapp.audio.TonePlayer;
import com.dorrotia.controlapp.rennorio.Rennorio1Activity;

public final class ToneStepTask implements Runnable {
    public final Rennorio1Activity activity;
    public final int index;
    public final float[] frequencies;
    public final float level;

    public ToneStepTask(float level, int index, Rennorio1Activity activity, float[] frequencies) {
        this.activity = activity;
        this.index = index;
        this.frequencies = frequencies;
        this.level = level;
    }

    @Override
    public void run() {
        int[] i = Rennorio1Activity.questionIds;

        Rennorio1Activity activity = this.activity;
        int nextIndex = index + 1;
        float[] carrierFrequencies = frequencies;

        // With three frequencies, the mute after index 2 posts this task with index 2; nextIndex 3
        // is not below 3, so the question is shown. Each frequency is therefore played once.
        if(nextIndex < carrierFrequencies.length) {
            float carrierFrequency = carrierFrequencies[nextIndex];
            float level = this.level;

            TonePlayer.setAmplitude(activity.calibration.getAmplitude(level, carrierFrequency));
            activity.stepHandler.postDelayed(new ToneDelayTask(level, nextIndex, activity, carrierFrequencies), 500L);
        }
        else {
            // The tone is still muted here, because the ToneDelayTask that posted this task set
            // the amplitude to 0.
            activity.showQuestion(2);
            activity.numberButtonGroup.setVisibility(View.VISIBLE);
            activity.showAnswerButtons(true);
        }
    }
}
