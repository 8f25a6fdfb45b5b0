/*
 * A stage task fixed to type 4, with the relay flag set after construction.
 */
package app.peq;

import app.peq.manager.PeqManager;

public final class PeqTypeFourCommand extends PeqStageTask {
    public PeqTypeFourCommand(PeqManager peqManager) {
        super(peqManager, 4);
        relay = true;
    }
}
