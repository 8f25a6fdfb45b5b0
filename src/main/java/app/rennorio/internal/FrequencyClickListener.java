/*
 * Maps a click on one of four frequency buttons to an even-numbered step of Rennorio1Activity. The
 * index is fixed at construction, so each button needs its own instance.
 */
package app.rennorio.internal;

import android.view.View;

import com.dorrotia.controlapp.rennorio.Rennorio1Activity;

public final class FrequencyClickListener implements View.OnClickListener {
    public final int index;
    public final Rennorio1Activity activity;

    public FrequencyClickListener(Rennorio1Activity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Rennorio1Activity ac = activity;
        // Indexes 0, 1 and 2 run steps 2, 4 and 6. Any other value, including a negative one,
        // falls to the default and runs step 8; for example, index 3 or index 7 both run step 8.
        switch (index) {
            case 0: {
                int[] i = Rennorio1Activity.questionIds;
                ac.runStep(2);
                break;
            }

            case 1: {
                int[] i = Rennorio1Activity.questionIds;
                ac.runStep(4);
                break;
            }

            case 2: {
                int[] i = Rennorio1Activity.questionIds;
                ac.runStep(6);
                break;
            }

            default: {
                int[] i = Rennorio1Activity.questionIds;
                ac.runStep(8);
                break;
            }
        }
    }
}
