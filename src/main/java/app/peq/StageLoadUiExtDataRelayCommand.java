/*
 * Relay variant of the extended UI data load, with its own log tag.
 */
package app.peq;

import app.peq.manager.PeqManager;

public final class StageLoadUiExtDataRelayCommand extends StageLoadUiExtDataCommand {
    @SuppressWarnings("SameParameterValue")
    public StageLoadUiExtDataRelayCommand(PeqManager peqManager, byte[] data, @SuppressWarnings("unused") int unused) {
        super(peqManager, data, 0);
        tag = "PeqStageLoadUiExtDataRelay";
        relay = true;
    }
    public StageLoadUiExtDataRelayCommand(PeqManager peqManager, byte[] data) {
        super(peqManager, data);
        tag = "PeqStageLoadUiExtDataRelay";
        relay = true;
    }
}
