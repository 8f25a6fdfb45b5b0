/*
 * Event action that notifies a listener whose type depends on kind. Kinds 0 and 1 go to a
 * MusicProcessingListener, and any other kind goes to a VoiceUiListener.
 */
package app.controller;

import java.util.ArrayList;
import java.util.List;

import event.bus.EventAction;
import listener.MusicProcessingListener;
import listener.VoiceUiListener;
import model.MusicProcessingParam;

public final class PresetCommand implements EventAction {
    public final List<?> value;
    public final int kind;

    public PresetCommand(final int kind, final ArrayList<?> value) {
        this.kind = kind;
        this.value = value;
    }

    // CHECKSTYLE:OFF
    @Override
    public void accept(final Object object) {
        // The receiver's type must match the kind. For example, kind 0 sent to a VoiceUiListener
        // throws ClassCastException.
        switch (kind) {
            case 0:
                ((MusicProcessingListener) object).onParamChanged(MusicProcessingParam.AVAILABLE_PRE_SETS);
                return;

            // Kind 1 reports USER_SET_CONFIGURATION, where kind 0 reports AVAILABLE_PRE_SETS.
            case 1:
                ((MusicProcessingListener) object).onParamChanged(MusicProcessingParam.USER_SET_CONFIGURATION);
                return;

            // Every kind other than 0 and 1, negative kinds included, calls onChanged with no
            // arguments.
            default:
                ((VoiceUiListener) object).onChanged();
                return;
        }
    }
    // CHECKSTYLE:ON
}
