package app.controller;

import event.bus.EventAction;
import feature.FeatureListener;
import model.ButtonAction;

public final class FeatureCommand implements EventAction {
    public final int kind;
    public final ButtonAction value;

    public FeatureCommand(final int type, final ButtonAction value) {
        this.kind = type;
        this.value = value;
    }

    @Override
    public void accept(final Object object) {
        // Every kind targets feature.FeatureListener (kind 0, the library's own error event of
        // listener.FeaturesListener, is not kept). A wrong receiver throws ClassCastException.
        switch (kind) {
            default:
                ((FeatureListener) object).onAction(value);
        }
    }
}
