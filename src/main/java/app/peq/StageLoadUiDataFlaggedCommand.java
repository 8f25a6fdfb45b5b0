/*
 * The same UI data load as its parent, with the relay flag set after construction.
 */
package app.peq;

import app.peq.manager.PeqManager;

public final class StageLoadUiDataFlaggedCommand extends StageLoadUiDataCommand {
    public StageLoadUiDataFlaggedCommand(PeqManager peqManager, byte[] data) {
        super(peqManager, data);
        relay = true;
    }
}
