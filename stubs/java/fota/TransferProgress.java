package fota;

import upgrade.CompletionState;

/**
 * Stand-in for the GAIA client library's progress of a firmware update: the upload's percent, a
 * confirmation the update waits for, or its end.
 */
public final class TransferProgress {
    public final ProgressStage stage;
    public final double percent;
    public final ConfirmationType confirmation;
    public final CompletionState completion;

    public TransferProgress(ProgressStage stage, double percent, ConfirmationType confirmation, CompletionState completion) {
        this.stage = stage;
        this.percent = percent;
        this.confirmation = confirmation;
        this.completion = completion;
    }
}
