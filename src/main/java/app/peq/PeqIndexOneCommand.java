/*
 * A category command fixed to category 1, with the relay flag set after construction.
 */
package app.peq;

import app.peq.manager.PeqManager;

public final class PeqIndexOneCommand extends PeqCategoryCommand {
    public PeqIndexOneCommand(PeqManager peqManager) {
        super(peqManager, 1);
        relay = true;
    }
}
