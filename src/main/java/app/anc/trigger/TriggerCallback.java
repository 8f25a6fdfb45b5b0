package app.anc.trigger;

import anc.model.AdaptiveCoefs;

/**
 * What a user-triggered ANC calibration (AncUserTriggerStateMachine) reports to the stage that
 * started it: its progress as a line of text, and once, its outcome.
 */
public interface TriggerCallback {
    void onScenarioUpdateStatus(String status);

    void onFlowFinished(AdaptiveCoefs coefs);
}
