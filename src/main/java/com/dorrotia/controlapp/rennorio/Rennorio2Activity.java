/*
 * Finds the highest frequency the user reports hearing in each ear, then turns the higher of the
 * two into a hearing age stored in the shared HearingResult. FrequencySearch keeps this state
 * across pause and resume. runStep takes each response, updates the search, and gets back a
 * FrequencyStep that does one of three things: plays a tone at level 70 with yes/no buttons, waits
 * 500 ms through IDLE_STEP, or carries both results. When awaitingAnswer is true the next response
 * 1 plays a tone; when it is false the next response 2 or 3 counts as an answer.
 */
package com.dorrotia.controlapp.rennorio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.audio.SoundMeter;
import com.dorrotia.controlapp.audio.TonePlayer;
import com.dorrotia.controlapp.ui.RennorioProgressView;

import app.cache.BinaryFormat;
import model.DeviceModel;
import device.Ear;
import model.ModelInfo;
import app.listeners.ClickDispatcher;
import handlers.ViewClickListener;
import app.model2.HearingResult;
import app.rennorio.internal.RennorioBaseActivity;
import app.rennorio.internal.SoundMeterTask;

import java.util.Objects;

public class Rennorio2Activity extends RennorioBaseActivity {
    /** The response that starts the search and moves it on after each answer. */
    public static final int initialStep = 1;

    public final Handler resumeHandler = new Handler();
    public final Handler stepHandler = new Handler();

    public RennorioProgressView progressView;
    public View noiseAlertGroup;
    public TextView questionTextView;
    public View yesNoButtonGroup;
    /**
     * Built from a fixed device model rather than from the session, and used only to scale tones
     * played at level 70.
     */
    public final ModelInfo calibration = new ModelInfo(DeviceModel.AERO_TWS, 21f);
    public FrequencySearch search;
    public final BinaryFormat stateHolder = new BinaryFormat();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rennorio2);

        if (session == null)
            return;

        progressView = findViewById(R.id.progressView);
        noiseAlertGroup = findViewById(R.id.noiseAlertGroup);
        questionTextView = findViewById(R.id.questionTextView);
        yesNoButtonGroup = findViewById(R.id.yesNoButtonGroup);
        findViewById(R.id.yesButton).setOnClickListener(new ViewClickListener(10, this));
        findViewById(R.id.noButton).setOnClickListener(new ClickDispatcher(9, this));

        noiseAlertGroup.setVisibility(View.INVISIBLE);
        // The question and buttons stay hidden until the first tone plays.
        showAnswerButtons(false,null);
    }

    public void onGoBack(View view) {
        session.confirmAbort();
    }

    @Override
    public final void onBackPressed() {
        onGoBack(null);
    }

    @Override
    public final void onResume() {
        super.onResume();

        TonePlayer.create(new TonePlayer.Callback() {});
        TonePlayer.initialize(48000f);
        TonePlayer.start();

        SoundMeter.create();
        SoundMeter.initialize(48000f);
        SoundMeter.start();

        resumeHandler.postDelayed(new SoundMeterTask(this, 0), 200L);

        // Survives pause and resume, so the search continues; a new search, or one still waiting
        // for response 1, is given response 1.
        if (search == null)
            search = new FrequencySearch();

        if (search.awaitingAnswer)
            runStep(1);
    }

    @Override
    public final void onPause() {
        super.onPause();

        resumeHandler.removeCallbacksAndMessages(null);
        stepHandler.removeCallbacksAndMessages(null);
        resumeHandler.removeCallbacksAndMessages(null);

        SoundMeter.stop();
        SoundMeter.deinitialize();
        SoundMeter.delete();

        TonePlayer.stop();
        TonePlayer.deinitialize();
        TonePlayer.delete();
    }

    /**
     * Response 1 while awaitingAnswer plays the tone for the current frequency, or produces the
     * final bounds step once both ears have a result. Response 2 or 3 while a tone is playing
     * updates the search bracket and returns IDLE_STEP.
     */
    public final void runStep(int response) {
        FrequencyStep step = null;

        if (search.awaitingAnswer) {
            if (response == 1) {
                // Both results present means the search is over; FrequencyBounds receives the left
                // result first.
                if ((search.leftResult != null) && (search.rightResult != null))
                    step = new FrequencyStep(new FrequencyBounds(search.leftResult, search.rightResult));
                else {
                    search.awaitingAnswer = false;
                    step = new FrequencyStep(FrequencySearch.EARS[search.earIndex], search.currentFrequency);
                }
            }
        }
        else {
            step = FrequencySearch.IDLE_STEP;

            // Response 2: the tone was heard, search higher.
            if (response == 2) {
                // Starting at 8000 and climbing in steps of 1000 lands exactly on 17000, the top;
                // a tone heard there is recorded as the result.
                if (search.currentFrequency == 17000) {
                    search.recordResult(search.currentFrequency);
                }
                else {
                    // With both bounds known, the bracket is halved while it is wider than 250.
                    // For example, heard at 12500 with 13000 unheard: the gap of 500 moves the
                    // current frequency to 12750, and if it is heard there too, the gap of 250
                    // ends the search at 12750.
                    if (search.unheardFrequency != null) {
                        if ((search.unheardFrequency - search.currentFrequency) > 250f) {
                            search.heardFrequency = search.currentFrequency;
                            search.currentFrequency = (search.currentFrequency + search.unheardFrequency) / 2f;
                        }
                        else
                            search.recordResult(search.currentFrequency);
                    }
                    else {
                        // Without an unheard bound the search climbs in steps of 1000.
                        search.heardFrequency = search.currentFrequency;
                        search.currentFrequency += 1000f;
                    }
                }

                // In every case the next response 1 plays the new current frequency, or, after
                // recordResult, the next ear starting at 8000.
                search.awaitingAnswer = true;
            }
            // Response 3: the tone was not heard, search lower.
            else if (response == 3) {
                // Not hearing the starting 8000 records 0 for this ear.
                if (search.currentFrequency == 8000f)
                    search.recordResult(0f);
                else if ((search.currentFrequency - search.heardFrequency) > 250f) {
                    search.unheardFrequency = search.currentFrequency;
                    search.currentFrequency = (search.heardFrequency + search.currentFrequency) / 2f;
                }
                else
                    search.recordResult(search.heardFrequency);

                search.awaitingAnswer = true;
            }
            else
                step = null;
        }

        // A tone step carries the frequency in the field named level; the amplitude for level 70
        // is capped at 1 before playing.
        if ((step.ear != null) && (step.level != null)) {
            Ear ear = step.ear;
            float frequency = step.level;

            TonePlayer.setEar(ear);
            TonePlayer.setFrequency(frequency);
            float amplitude = Math.min(1f, calibration.getToneAmplitude(frequency, 70f));
            TonePlayer.setAmplitude(amplitude);
            showAnswerButtons(true, step.ear);
        }
        else {
            TonePlayer.setAmplitude(0f);
            showAnswerButtons(false, null);

            // IDLE_STEP's 500 ms delay posts a SoundMeterTask with argument 1 on stepHandler, so
            // onPause also cancels it.
            if (step.delayMs != null) {
                stepHandler.postDelayed(new SoundMeterTask(this, 1), step.delayMs);
            }
            else if (step.bounds != null) {
                // Map the highest audible frequency of both ears to a hearing age by linear interpolation.
                float frequency = Math.max(step.bounds.lowFrequency, step.bounds.highFrequency);
                // Frequencies rise and ages fall in matching pairs, so a higher audible limit
                // yields a lower age.
                float[] frequencies = new float[] { 11200f, 12500f, 14000f, 16000f, 17000f };
                float[] levels = new float[] { 60f, 50f, 40f, 27.5f, 15f };
                float level;

                // Anything below 11200, including a result of 0, gives 60. A value inside the
                // table is interpolated: 12750 lies between 12500 and 14000, so 50 + 250 × (40 −
                // 50) / 1500 ≈ 48.3.
                if (frequency < frequencies[0])
                    level = levels[0];
                else if (frequency > frequencies[4])
                    level = levels[4];
                else {
                    float frequencyA;
                    float frequencyB;
                    float levelA;
                    float levelB;

                    int next;
                    int i0;

                    // Fallback in case the loop finds no interval.
                    level = levels[4];

                    for (i0 = 0; i0 < 4; i0++) {
                        frequencyA = frequencies[i0];
                        next = (i0 + 1);
                        frequencyB = frequencies[next];

                        if ((frequency >= frequencyA) && (frequency <= frequencyB)) {
                            levelA = levels[i0];
                            levelB = levels[next];
                            level = ((frequency - frequencyA) * (levelB - levelA) / (frequencyB - frequencyA)) + levelA;
                            break;
                        }
                    }
                }

                // The cast truncates toward zero, so 48.3 becomes 48.
                int hearingAge = (int) level;
                HearingResult hearingResult = null;

                // Same read, modify, write as in Rennorio1Activity: the fields the stored record
                // already holds, such as the thresholds written there, are kept, and only the
                // hearing age is set.
                try {
                    SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
                    String json = preferences.getString("rennorio", null);

                    hearingResult = new Gson().fromJson(json, HearingResult.class);

                    if (hearingResult == null)
                        hearingResult = new HearingResult();
                }
                catch (JsonSyntaxException e) {
                    hearingResult = new HearingResult();
                }

                hearingResult.setHearingAge(hearingAge);

                SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                editor.putString("rennorio", new Gson().toJson(hearingResult));
                editor.apply();

                session.openRennorioResult();
            }
        }
    }


    /**
     * Tone steps pass their ear to the progress view; hiding passes null, which leaves the last
     * ear shown.
     */
    public final void showAnswerButtons(boolean visible, Ear ear) {
        if (ear != null)
            progressView.setEar(ear);

        questionTextView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        yesNoButtonGroup.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Three shapes: the no-argument form is a 500 ms wait, ear plus level is a tone whose level
     * field holds the frequency, and bounds is the final result.
     */
    public static final class FrequencyStep {
        public Ear ear;
        public Float level;
        public Integer delayMs;
        public FrequencyBounds bounds;

        public FrequencyStep() {
            delayMs = 500;
        }

        public FrequencyStep(Ear ear, float level) {
            this.ear = ear;
            this.level = level;
        }

        public FrequencyStep(FrequencyBounds bounds) {
            this.bounds = bounds;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o)
                return true;

            if ((o == null) || (getClass() != o.getClass()))
                return false;

            FrequencyStep step = (FrequencyStep) o;

            return (ear == step.ear)
                    && Objects.equals(level, step.level)
                    && Objects.equals(delayMs, step.delayMs)
                    && Objects.equals(bounds, step.bounds);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(ear, level, delayMs, bounds);
        }
    }

    /**
     * Pair of per-ear results; runStep passes the left result as lowFrequency and the right as
     * highFrequency, and only their maximum is used.
     */
    public static final class FrequencyBounds {
        public final float lowFrequency;
        public final float highFrequency;

        public FrequencyBounds(float lowFrequency, float highFrequency) {
            this.lowFrequency = lowFrequency;
            this.highFrequency = highFrequency;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o)
                return true;

            if ((o == null) || (getClass() != o.getClass()))
                return false;

            FrequencyBounds bounds = (FrequencyBounds) o;

            // Float.compare treats NaN as equal to itself and 0.0 and -0.0 as different, which
            // keeps equals consistent with the boxed Floats hashed below.
            return Float.compare(bounds.lowFrequency, lowFrequency) == 0
                    && Float.compare(bounds.highFrequency, highFrequency) == 0;
        }

        @Override
        public final int hashCode() {
            return Objects.hash(lowFrequency, highFrequency);
        }
    }

    /**
     * heardFrequency and unheardFrequency bracket the limit for the current ear; the right ear is
     * searched first, then the left, each starting at 8000.
     */
    public static final class FrequencySearch {
        public static final Ear[] EARS = new Ear[] { Ear.RIGHT, Ear.LEFT };
        /**
         * One shared instance is returned after every answer; runStep only reads it.
         */
        public static final FrequencyStep IDLE_STEP = new FrequencyStep();

        public int earIndex = 0;
        public float currentFrequency = 8000f;
        public Float heardFrequency;
        public Float unheardFrequency;
        public Float rightResult;
        public Float leftResult;
        /**
         * True while the next response 1 should play a tone; false while a played tone waits for
         * response 2 or 3.
         */
        public boolean awaitingAnswer = true;

        /**
         * Stores the result for the current ear and clears the bracket. It moves on and restarts
         * at 8000 only when another ear remains; after the last ear currentFrequency is left as it
         * is, and runStep finds both results on the next response 1.
         */
        public final void recordResult(float frequency) {
            if (EARS[earIndex] == Ear.LEFT)
                leftResult = frequency;
            else
                rightResult = frequency;

            if (earIndex < (EARS.length - 1)) {
                earIndex++;
                currentFrequency = 8000f;
            }

            heardFrequency = null;
            unheardFrequency = null;
        }
    }
}
