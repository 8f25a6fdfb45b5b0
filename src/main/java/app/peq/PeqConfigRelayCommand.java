/*
 * Builds a config command from the manager and the given config, then sets the relay flag once the
 * parent constructor has run.
 */
package app.peq;

import app.peq.manager.PeqManager;

public final class PeqConfigRelayCommand extends PeqConfigCommand {
    public PeqConfigRelayCommand(PeqManager peqManager, PeqConfigCommand.PeqConfig config) {
        super(peqManager, config);
        relay = true;
    }
}
