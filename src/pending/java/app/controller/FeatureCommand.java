package app.controller;

import event.bus.EventAction;
import feature.FeatureListener;
import listener.FeaturesListener;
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
        // Kind 0 targets listener.FeaturesListener. Every other kind targets the similarly named
        // feature.FeatureListener. A wrong receiver throws ClassCastException.
        switch (kind) {
            case 0:
                ((FeaturesListener) object).onAction(value);
                break;
            default:
                ((FeatureListener) object).onAction(value);
        }
    }
}
