/*
 * Event action that stores nothing. Its constructor ignores both arguments.
 */
package app.controller;

import event.bus.EventAction;
import listener.TransportListener;
import model.FlowControlParam;

public final class NoOpCommand implements EventAction {

    public NoOpCommand(final FlowControlParam value, final boolean command) {
    }

    /**
     * The cast throws ClassCastException for a receiver that is not a TransportListener, and
     * getClass throws NullPointerException for null.
     */
    @Override
    public void accept(final Object object) {
        ((TransportListener) object).getClass();
    }
}
