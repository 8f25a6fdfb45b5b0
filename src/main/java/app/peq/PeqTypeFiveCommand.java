/*
 * A stage task fixed to type 5, with the relay flag set after construction.
 */
package app.peq;

import app.peq.manager.PeqManager;

public final class PeqTypeFiveCommand extends PeqStageTask {
    public PeqTypeFiveCommand(PeqManager peqManager) {
        super(peqManager, 5);
        relay = true;
    }
}
