/*
 * Event action that hands its stored long to TransportListener.onValueReceived. A receiver of any
 * other type throws ClassCastException.
 */
package app.controller;

import event.bus.EventAction;
import listener.TransportListener;

public final class LongCommand implements EventAction {
    public final long value;

    public LongCommand(final long value) {
        this.value = value;
    }

    @Override
    public void accept(final Object object) {
        ((TransportListener) object).onValueReceived(value);
    }
}
