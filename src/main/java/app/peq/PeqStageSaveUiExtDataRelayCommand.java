/*
 * A stage task of type 6 that replaces the parent's log tag and sets the relay flag.
 */
package app.peq;

import app.peq.manager.PeqManager;

public final class PeqStageSaveUiExtDataRelayCommand extends PeqStageTask {
    public PeqStageSaveUiExtDataRelayCommand(PeqManager peqManager) {
        super(peqManager, 6);
        tag = "PeqStageSaveUiExtDataRelay";
        relay = true;
    }
}
