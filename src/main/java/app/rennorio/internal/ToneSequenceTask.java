/*
 * Starts a tone sweep in two stages chosen by index. Index 0 only waits 500 ms and reposts itself
 * with index 1. Any other index sets the amplitude for the first frequency, then after 500 ms
 * hands off to ToneDelayTask at index 0, which starts the mute-and-step loop.
 */
package app.rennorio.internal;

import com.dorrotia.controlapp.audio.TonePlayer;
import com.dorrotia.controlapp.rennorio.Rennorio1Activity;

public final class ToneSequenceTask implements Runnable {
    public final int index;
    public final Rennorio1Activity activity;
    public final float level;
    public final float[] frequencies;

    public ToneSequenceTask(float level, int index, Rennorio1Activity activity, float[] frequencies) {
        this.index = index;
        this.activity = activity;
        this.level = level;
        this.frequencies = frequencies;
    }

    @Override
    public void run() {
        float[] carrierFrequencies;
        float level;
        int index = this.index;
        carrierFrequencies = frequencies;
        level = this.level;
        // The default branch handles index 1 and every other non-zero value.
        switch (index) {
            default: {
                Rennorio1Activity ac = activity;

                int[] i = Rennorio1Activity.questionIds;
                // carrierFrequencies[0] throws ArrayIndexOutOfBoundsException on an empty array,
                // so at least one frequency is needed.
                TonePlayer.setAmplitude(ac.calibration.getAmplitude(level, carrierFrequencies[0]));
                ac.stepHandler.postDelayed(new ToneDelayTask(level, 0, ac, carrierFrequencies), 500L);
                break;
            }

            case 0: {
                activity.stepHandler.postDelayed(new ToneSequenceTask(level, 1, activity, carrierFrequencies), 500L);
                break;
            }
        }
    }
}
