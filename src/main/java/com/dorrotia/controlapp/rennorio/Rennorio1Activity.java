/*
 * Runs a tone threshold test, right ear first and then left, and saves the thresholds it finds.
 * runStep is the single entry point for every response: it stops the current tone, asks
 * ToneSequence for the next ToneStep and then acts on that step. The step either schedules one
 * tone with a yes/no question, schedules a tone sequence with a number question, or, once both
 * ears are done, writes the thresholds into the stored HearingResult and opens the next screen
 * through the session. ToneSequence holds all test state between calls and is kept across pause
 * and resume, while the audio engines are created in onResume and torn down in onPause.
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
import device.Ear;
import model.ModelInfo;
import app.model2.HearingResult;
import app.rennorio.internal.RennorioBaseActivity;
import app.rennorio.internal.FrequencyClickListener;
import app.rennorio.internal.LevelClickListener;
import app.rennorio.internal.TonePlayTask;
import app.rennorio.internal.ToneSequenceTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class Rennorio1Activity extends RennorioBaseActivity {
    /**
     * Question texts chosen by showQuestion; runStep shows index 0 with a single tone and the
     * yes/no buttons, and index 1 with a tone sequence.
     */
    public static final int[] questionIds = {
            R.string.rennorio_question_0,
            R.string.rennorio_question_1,
            R.string.rennorio_question_2
    };

    /**
     * Carries only the noiseCheck loop, which keeps reposting itself here until onPause clears
     * this handler.
     */
    public final Handler resumeHandler = new Handler();
    /**
     * Carries the delayed tone tasks of the current step; runStep clears it first so a tone
     * scheduled for an earlier step cannot start after a newer response.
     */
    public final Handler stepHandler = new Handler();

    public RennorioProgressView progressView;
    public View noiseAlertGroup;
    public TextView questionTextView;
    public TextView countDownTextView;
    public TextView countDownSecondTextView;
    public View yesNoButtonGroup;
    public View numberButtonGroup;
    public View playAgainButton;
    public TextView playAgainTitleTextView;

    /**
     * Taken from the session in onCreate and handed to the sequence, which uses it to stop raising
     * the level once the amplitude would pass 1.
     */
    public ModelInfo calibration;
    /**
     * Created once in the first onResume and then kept, so coming back to the screen continues the
     * test instead of restarting it.
     */
    public ToneSequence sequence;
    public final BinaryFormat stateHolder = new BinaryFormat();

    /**
     * Shows the noise alert while the meter reads 60 dB or more (the raw dBFS reading shifted by
     * 105 dB, as in Rennorio2Activity's SoundMeterTask), and polls again every 200 ms until
     * onPause clears resumeHandler.
     */
    public final Runnable noiseCheck = new Runnable() {
        @Override
        public void run() {
            noiseAlertGroup.setVisibility(SoundMeter.getVolume() + 105f < 60f ? View.INVISIBLE : View.VISIBLE);
            resumeHandler.postDelayed(this, 200L);
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rennorio1);

        if (session == null)
            return;

        progressView = findViewById(R.id.progressView);
        noiseAlertGroup = findViewById(R.id.noiseAlertGroup);
        questionTextView = findViewById(R.id.questionTextView);
        countDownTextView = findViewById(R.id.countDownTextView);
        countDownSecondTextView = findViewById(R.id.countDownSecondTextView);
        yesNoButtonGroup = findViewById(R.id.yesNoButtonGroup);
        findViewById(R.id.yesButton).setOnClickListener(new FrequencyClickListener(this, 0));
        findViewById(R.id.noButton).setOnClickListener(new LevelClickListener(this, 0));
        numberButtonGroup = findViewById(R.id.numberButtonGroup);
        findViewById(R.id.threeButton).setOnClickListener(new FrequencyClickListener(this, 1));
        findViewById(R.id.twoButton).setOnClickListener(new LevelClickListener(this, 1));
        findViewById(R.id.oneButton).setOnClickListener(new FrequencyClickListener(this, 2));
        findViewById(R.id.zeroButton).setOnClickListener(new LevelClickListener(this, 2));
        playAgainButton = findViewById(R.id.playAgainButton);
        playAgainButton.setOnClickListener(new FrequencyClickListener(this, 3));
        playAgainTitleTextView = findViewById(R.id.playAgainTitleTextView);

        noiseAlertGroup.setVisibility(View.INVISIBLE);

        calibration = session.getModelInfo();

        // Everything starts hidden with an empty progress bar; the first tone is chosen in
        // onResume.
        showEarProgress(null, null);
        showQuestion(null);
        showCountDown(null);
        yesNoButtonGroup.setVisibility(View.INVISIBLE);
        numberButtonGroup.setVisibility(View.INVISIBLE);
        showAnswerButtons(false);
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

        // The engines are set up in create, initialize, start order and torn down in the reverse
        // order in onPause, so each visit to the screen gets new instances.
        TonePlayer.create(new TonePlayer.Callback() {});
        TonePlayer.initialize(48000f);
        TonePlayer.start();

        SoundMeter.create();
        SoundMeter.initialize(48000f);
        SoundMeter.start();

        resumeHandler.postDelayed(noiseCheck, 200L);

        // With lastResponse still 0, runStep acts only on response 1, so this call plays the first
        // tone at level 40 on the right ear's first frequency.
        if (sequence == null) {
            sequence = new ToneSequence();
            sequence.calibration = calibration;
            runStep(1);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Both handlers are cleared before the engines are stopped, so neither noiseCheck nor a
        // pending tone task runs after the screen is paused.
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
     * Advances the test by one response and carries out the returned ToneStep. While thresholds
     * are still missing, the first call reacts only to response 1. After that, a response goes to
     * onAnswerPressed during the yes/no phase and to onNumberPressed during the counting phase.
     * Because lastResponse is written in the finally block, after the sequence has read it,
     * onAnswerPressed sees the previous response and can detect a change of direction.
     */
    public final void runStep(int response) {

        stepHandler.removeCallbacksAndMessages(null);

        // A zero amplitude silences the previous tone before the next step is chosen, and the UI
        // is reset with it.
        TonePlayer.setAmplitude(0f);
        showCountDown(null);
        showQuestion(null);
        yesNoButtonGroup.setVisibility(View.INVISIBLE);
        numberButtonGroup.setVisibility(View.INVISIBLE);
        showAnswerButtons(false);
        ToneStep step = null;

        ThresholdLists thresholds = sequence.thresholds;

        try {
            // Nothing is left to test once both ears have a threshold for every frequency.
            if ((thresholds.leftThresholds.size() != FREQUENCIES.length) || (thresholds.rightThresholds.size() != FREQUENCIES.length)) {
                if (sequence.lastResponse != 0) {
                    if (sequence.awaitingAnswer) {
                        step = sequence.onAnswerPressed(response);
                    }
                    else {
                        step = sequence.onNumberPressed(response);
                    }
                }
                else if (response == 1) {
                    sequence.awaitingAnswer = true;
                    step = new ToneStep(ToneSequence.EARS[sequence.earIndex], sequence.frequencyIndex, sequence.currentLevel);
                }
            }

        }
        finally {
            // This is stored even if the sequence throws, so the next call treats this response as
            // the previous one.
            sequence.lastResponse = response;
        }
        // A step with an ear and a frequency index plays sound, and which constructor built it
        // decides how: a single level gets the yes/no question after 500 ms, and a level array
        // gets the number question after 1500 ms.
        if ((step.ear != null) && (step.frequencyIndex != null)) {
            Ear ear = step.ear;
            float frequencyIndex = step.frequencyIndex;

            float frequency = FREQUENCIES[ (int) frequencyIndex];

            if (step.level != null) {
                float level = step.level;

                showEarProgress(ear, frequency);
                showQuestion(0);
                yesNoButtonGroup.setVisibility(View.VISIBLE);
                TonePlayer.setEar(ear);
                TonePlayer.setFrequency(frequency);
                stepHandler.postDelayed(new TonePlayTask(this, frequency, level), 500L);
            }
            else {
                showEarProgress(ear, frequency);
                showQuestion(1);
                TonePlayer.setEar(ear);
                TonePlayer.setFrequency(frequency);
                stepHandler.postDelayed(new ToneSequenceTask(frequency, 0, this, step.levels), 1500L);
            }
        }
        else if (step.results != null) {
            // Only the final step carries results; the boxed lists are copied into float arrays
            // for HearingResult.
            float[] leftThresholds = new float[step.results.leftThresholds.size()];

            for (int i1 = 0; i1 < leftThresholds.length; i1++)
                leftThresholds[i1] = step.results.leftThresholds.get(i1);

            float[] rightThresholds = new float[step.results.rightThresholds.size()];

            for (int i1 = 0; i1 < rightThresholds.length; i1++)
                rightThresholds[i1] = step.results.rightThresholds.get(i1);

            HearingResult hearingResult = null;

            // This is a read, modify, write of the record under "rennorio". A missing value (Gson
            // returns null for a null string) or malformed JSON starts a new HearingResult;
            // otherwise any fields already stored are kept and only left and right are replaced.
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

            hearingResult.setLeft(leftThresholds);
            hearingResult.setRight(rightThresholds);

            SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("rennorio", new Gson().toJson(hearingResult));
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();

            session.openRennorio2();
        }
    }


    /**
     * A null ear or frequency clears the bar. Otherwise the frequency's position in FREQUENCIES,
     * or 0 if it is not found, fills (index + 1) / (2 × count) of the bar. For example, with 6
     * frequencies, index 2 gives 3/12 = 0.25 on the right ear and 0.75 on the left.
     */
    public final void showEarProgress(Ear ear, Float frequency) {
        if ((ear == null) || (frequency == null)) {
            progressView.setEar(null);
            progressView.setProgress(0f);
        }
        else {
            progressView.setEar(ear);

            int frequencyIndex = 0;

            for (int i = 0; i < FREQUENCIES.length; i++) {
                if (frequency == FREQUENCIES[i]) {
                    frequencyIndex = i;
                    break;
                }
            }

            float progress = (float) (frequencyIndex + 1) / (FREQUENCIES.length * 2);

            // The right ear fills the first half of the bar, the left ear the second half.
            if (ear != Ear.RIGHT)
                progress += 0.5f;

            progressView.setProgress(progress);
        }
    }

    /**
     * Null hides the question; otherwise the index must lie within questionIds.
     */
    public final void showQuestion(Integer questionIndex) {
        if (questionIndex == null) {
            questionTextView.setVisibility(View.INVISIBLE);
        }
        else {
            questionTextView.setVisibility(View.VISIBLE);
            questionTextView.setText(questionIds[questionIndex]);
        }
    }

    /**
     * Null hides both countdown views; a number is shown along with countDownSecondTextView, whose
     * text stays unchanged.
     */
    public final void showCountDown(Integer counter) {
        if (counter == null) {
            countDownTextView.setVisibility(View.INVISIBLE);
            countDownSecondTextView.setVisibility(View.INVISIBLE);
        }
        else {
            countDownTextView.setVisibility(View.VISIBLE);
            countDownTextView.setText(String.valueOf(counter));
            countDownSecondTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The replay button and its title are always shown or hidden together.
     */
    public final void showAnswerButtons(boolean visible) {
        playAgainButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        playAgainTitleTextView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Test state for the threshold search. In the yes/no phase the level moves in steps of 5 from
     * 40. A response in the opposite direction to the previous one switches to a counting phase
     * over three levels near the current level, and two counts then pick the threshold. All
     * frequencies are tested on the right ear first, then on the left.
     */
    @SuppressWarnings("unused")
    public static final class ToneSequence {
        public static final Ear[] EARS = new Ear[] { Ear.RIGHT, Ear.LEFT };

        public int earIndex = 0;
        public int frequencyIndex = 0;
        /**
         * Level of the current single tone; reset to 40 for each new frequency.
         */
        public float currentLevel = 40f;
        /**
         * Response given to the previous runStep call; it is 0 only before the first call.
         */
        public int lastResponse = 0;
        /**
         * First count of the counting phase, or -1 while no count is held.
         */
        public int pendingIndex = -1;
        /**
         * True during the yes/no phase, false during the counting phase.
         */
        public boolean awaitingAnswer = false;
        /**
         * Three levels built at the change of direction; in both layouts index 1 is the highest
         * level and index 2 the lowest.
         */
        public float[] levels;
        public final ThresholdLists thresholds = new ThresholdLists();
        public ModelInfo calibration;

        /**
         * Counting phase. The first valid count is held in pendingIndex and the same sequence is
         * replayed. The second count is added to it, and the sum from 0 to 6 picks a level: 6
         * gives levels[2], 4 or 5 give levels[0], and 0 to 3 give levels[1], so a larger sum
         * records a lower threshold. For example, counts 2 and 3 sum to 5 and record levels[0].
         * Any other response returns null.
         */
        public final ToneStep onNumberPressed(int response) {
            int number;

            // Responses 4 to 7 stand for the numbers 3 to 0, 8 replays the sequence.
            if (response == 8)
                return new ToneStep(EARS[earIndex], frequencyIndex, levels);
            else if (response == 7)
                number = 0;
            else if (response == 6)
                number = 1;
            else if (response == 5)
                number = 2;
            else if (response == 4)
                number = 3;
            else
                number = -1;

            if (number < 0)
                return null;

            if (pendingIndex >= 0) {
                number += pendingIndex;

                float threshold;

                if (number == 6)
                    threshold = levels[2];
                else if (number >= 4)
                    threshold = levels[0];
                else
                    threshold = levels[1];

                pendingIndex = -1;
                return recordThreshold(threshold);
            }
            else {
                pendingIndex = number;
                return new ToneStep(EARS[earIndex], frequencyIndex, levels);
            }
        }

        /**
         * Yes/no phase as an up-down staircase: response 2 lowers the level by 5 and response 3
         * raises it by 5. A response opposite to the previous one ends the phase with three levels
         * around the current level; for example, 3 then 2 at level 35 gives 32.5, 35 and 30.
         * Raising stops at a level whose calibrated amplitude would exceed 1, and that level is
         * recorded as the threshold. Response 8 replays the current tone, and any other response
         * returns null.
         */
        public final ToneStep onAnswerPressed(int response) {
            if (response == 2) {
                if (lastResponse == 3) {
                    awaitingAnswer = false;
                    levels = new float[] { currentLevel - 2.5f, currentLevel, currentLevel - 5f };
                    return new ToneStep(EARS[earIndex], frequencyIndex, levels);
                }
                else {
                    currentLevel -= 5f;
                    return new ToneStep(EARS[earIndex], frequencyIndex, currentLevel);
                }
            }
            else if (response == 3) {
                if (lastResponse == 2) {
                    awaitingAnswer = false;
                    levels = new float[] { currentLevel + 2.5f, currentLevel + 5f, currentLevel };
                    return new ToneStep(EARS[earIndex], frequencyIndex, levels);
                }
                else {
                    currentLevel += 5f;

                    if (calibration.getAmplitude(FREQUENCIES[frequencyIndex], currentLevel) > 1f)
                        return recordThreshold(currentLevel);
                    else
                        return new ToneStep(EARS[earIndex], frequencyIndex, currentLevel);
                }
            }
            else if (response == 8)
                return new ToneStep(EARS[earIndex], frequencyIndex, currentLevel);

            return null;
        }


        /**
         * Stores the threshold for the current ear, then moves on to the next frequency, or to the
         * next ear at frequency 0. Each move returns to the yes/no phase at level 40. After the
         * last frequency of the last ear it returns the result step holding both lists.
         */
        public final ToneStep recordThreshold(float value) {
            if (EARS[earIndex] == Ear.LEFT)
                thresholds.leftThresholds.add(value);
            else
                thresholds.rightThresholds.add(value);

            currentLevel = 40f;

            if (++frequencyIndex < FREQUENCIES.length) {
                awaitingAnswer = true;
                return new ToneStep(EARS[earIndex], frequencyIndex, 40f);
            }
            else if (earIndex < (EARS.length - 1)) {
                earIndex++;
                frequencyIndex = 0;
                awaitingAnswer = true;
                return new ToneStep(EARS[earIndex], frequencyIndex, 40f);
            }
            else
                return new ToneStep(thresholds);
        }
    }

    /**
     * Instruction from the sequence to runStep, built in one of three shapes: ear, frequency index
     * and a single level; ear, frequency index and a level array; or results only. runStep tells
     * the shapes apart by which fields are left null.
     */
    public static final class ToneStep {
        public Ear ear;
        public Integer frequencyIndex;
        public Float level;
        public float[] levels;
        public ThresholdLists results;

        public ToneStep(Ear ear, int frequencyIndex, float[] levels) {
            this.ear = ear;
            this.frequencyIndex = frequencyIndex;
            this.levels = levels;
        }

        public ToneStep(Ear ear, int frequencyIndex, float level) {
            this.ear = ear;
            this.frequencyIndex = frequencyIndex;
            this.level = level;
        }

        public ToneStep(ThresholdLists results) {
            this.results = results;
        }

        /**
         * Value equality that compares array contents, so two steps with equal level arrays are
         * equal.
         */
        @Override
        public final boolean equals(Object o) {
            if (this == o)
                return true;

            if ((o == null) || (getClass() != o.getClass()))
                return false;

            ToneStep step = (ToneStep) o;

            return (ear == step.ear)
                    && Objects.equals(frequencyIndex, step.frequencyIndex)
                    && Objects.equals(level, step.level)
                    && Arrays.equals(levels, step.levels)
                    && Objects.equals(results, step.results);
        }

        /**
         * Hashes the array contents separately to match equals, since Objects.hash would use the
         * array's identity hash.
         */
        @Override
        public final int hashCode() {
            int result = Objects.hash(ear, frequencyIndex, level, results);
            result = (31 * result) + Arrays.hashCode(levels);

            return result;
        }
    }

    /**
     * Thresholds in test order, one per frequency for each ear; runStep treats the test as
     * finished once both lists reach FREQUENCIES.length.
     */
    public static final class ThresholdLists {
        public final ArrayList<Float> leftThresholds;
        public final ArrayList<Float> rightThresholds;

        public ThresholdLists() {
            leftThresholds = new ArrayList<>();
            rightThresholds = new ArrayList<>();
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o)
                return true;

            if ((o == null) || (getClass() != o.getClass()))
                return false;

            ThresholdLists lists = (ThresholdLists) o;

            return Objects.equals(leftThresholds, lists.leftThresholds) && Objects.equals(rightThresholds, lists.rightThresholds);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(leftThresholds, rightThresholds);
        }
    }

}
