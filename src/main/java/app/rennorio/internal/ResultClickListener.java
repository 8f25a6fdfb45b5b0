/*
 * One listener class serves three buttons of RennorioResultActivity, and the index chooses which.
 * Index 0 counts taps on the activity, clears its handler on every tap, and on the tenth tap shows
 * a dialog with the stored left and right values, the age and the current gains. It then queues an
 * ActionRunnable after 300 ms. Index 1 copies adjustedLevels into levels, updates each equalizer
 * band and sends each gain while the switch is on. Any other index hands both arrays to the
 * session.
 */
package app.rennorio.internal;

import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorrotia.controlapp.rennorio.RennorioResultActivity;

import app.bud.control.ActionRunnable;
import app.model2.HearingResult;

public final class ResultClickListener implements View.OnClickListener {
    public final int index;
    public final RennorioResultActivity activity;

    public ResultClickListener(RennorioResultActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        byte[] levels;
        byte level;
        int i;

        switch (index) {
            default: {
                // adjustedLevels is passed first and levels second.
                activity.session.openDevicePrimaryWithGains(activity.adjustedLevels, activity.levels);
                break;
            }
            case 0: {
                RennorioResultActivity activity2 = activity;
                // The count is kept on the activity, so every listener instance adds to the same
                // total.
                activity2.pendingCount++;
                Handler handler2 = activity2.handler;
                // Passing null removes every pending callback and message on this handler,
                // including the runnable queued by the previous tap, so only the latest tap's
                // runnable stays queued.
                handler2.removeCallbacksAndMessages(null);

                // After ten taps, show the stored rennorio data.
                if (activity2.pendingCount >= 10) {
                    // Resetting the count means the next dialog needs ten more taps.
                    activity2.pendingCount = 0;

                    HearingResult result;

                    try {
                        // Mode 0 is MODE_PRIVATE.
                        SharedPreferences sharedPreferences2 = activity2.getSharedPreferences("data", 0);
                        String json = sharedPreferences2.getString("rennorio", null);
                        // Gson returns null for a null string, which happens when the key is
                        // missing, so a missing entry and malformed JSON both end with an empty
                        // HearingResult. Only JsonSyntaxException is caught.
                        result = (new Gson()).fromJson(json, HearingResult.class);
                        if (result == null) {
                            result = new HearingResult();
                        }
                    } catch (JsonSyntaxException e) {
                        result = new HearingResult();
                    }

                    float[] leftHearing = result.getLeft();
                    float[] rightHearing = result.getRight();
                    float hearingAge = result.getHearingAge();

                    StringBuilder stringBuilder;
                    int i1;
                    // Values are joined with ", "; for example, left values 20.0 and 35.5 give
                    // "20.0, 35.5".
                    for (stringBuilder = new StringBuilder(), i1 = 0; i1 < leftHearing.length; ++i1) {
                        if (i1 != 0) {
                            stringBuilder.append(", ");
                        }
                        stringBuilder.append(leftHearing[i1]);
                    }

                    StringBuilder rightBuilder;
                    int j;
                    for (j = 0, rightBuilder = new StringBuilder(); j < rightHearing.length; ++j) {
                        if (j != 0) {
                            rightBuilder.append(", ");
                        }
                        rightBuilder.append(rightHearing[j]);
                    }

                    StringBuilder stringBuilder1 = new StringBuilder();
                    int k = 0;
                    byte[] gainLevels = activity2.levels;
                    for (byte iLevel : gainLevels) {
                        if (k != 0) {
                            stringBuilder1.append(", ");
                        }
                        stringBuilder1.append(iLevel);
                        k++;
                    }

                    // The message reads as "left: [...], right: [...], age = X, gains: [...]".
                    StringBuilder message = new StringBuilder("left: [");
                    message.append(stringBuilder);
                    message.append("], right: [");
                    message.append(rightBuilder);
                    message.append("], age = ");
                    message.append(hearingAge);
                    message.append(", gains: [");
                    message.append(stringBuilder1);
                    message.append(']');

                    AlertDialog.Builder builder
                            = new AlertDialog.Builder(activity2);
                    builder.setTitle("Data");
                    builder.setMessage(message.toString());
                    // The OK button has no listener, so tapping it only dismisses the dialog.
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.create().show();
                }


                // This runnable is posted on every tap, the tenth included, after the handler has
                // been cleared above.
                Runnable delayedRunnable = new ActionRunnable(2, activity2);
                handler2.postDelayed(delayedRunnable, 300L);
                break;
            }
            case 1: {
                levels = activity.levels;
                i = 0;
                // The loop is bounded by levels.length, so adjustedLevels must be at least that
                // long or indexing throws ArrayIndexOutOfBoundsException.
                for (; i < levels.length; i++) {
                    level = activity.adjustedLevels[i];
                    levels[i] = level;
                    activity.equalizerView.setBandValue(i, level);
                    // The gain is always shown on the equalizer view. It is sent through the
                    // session only while the equalizer switch is on, and the switch is read again
                    // for each band.
                    if (activity.equalizerSwitch.isChecked()) {
                        // levels[i] was just set to level, so the value sent equals the value
                        // shown.
                        activity.session.setGain(i, activity.levels[i]);
                    }
                }
                break;
            }
        }
    }
}
