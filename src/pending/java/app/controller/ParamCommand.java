/*
 * Event action that forwards a stored key and value pair to EarbudListener.onParamChanged.
 */
package app.controller;

import event.bus.EventAction;
import listener.EarbudListener;
import model.ParamKey;

public final class ParamCommand implements EventAction {
    public final ParamKey key;
    public final Object value;

    /**
     * The boolean argument is not stored or read.
     */
    public ParamCommand(final ParamKey key, final Object value, final boolean command) {
        this.key = key;
        this.value = value;
    }

    /**
     * A receiver that is not an EarbudListener throws ClassCastException.
     */
    @Override
    public void accept(final Object object) {
        ((EarbudListener) object).onParamChanged(key, value);
    }
}
