/*
 * Maps a click on one of three level buttons to an odd-numbered step of Rennorio1Activity. The
 * index fixed at construction chooses the step.
 */
package app.rennorio.internal;

import android.view.View;

import com.dorrotia.controlapp.rennorio.Rennorio1Activity;

public final class LevelClickListener implements View.OnClickListener {
    public final int index;
    public final Rennorio1Activity activity;

    public LevelClickListener(Rennorio1Activity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Rennorio1Activity ac = activity;
        // Index 0 runs step 3 and index 1 runs step 5. Every other index, negative ones included,
        // runs step 7.
        switch (index) {
            case 0: {
                int[] i = Rennorio1Activity.questionIds;
                ac.runStep(3);
                break;
            }

            case 1: {
                int[] i = Rennorio1Activity.questionIds;
                ac.runStep(5);
                break;
            }

            default: {
                int[] i = Rennorio1Activity.questionIds;
                ac.runStep(7);
                break;
            }
        }
    }
}
