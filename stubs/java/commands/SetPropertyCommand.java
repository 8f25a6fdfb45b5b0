package commands;

import android.content.Context;

import feature.FeatureId;
import features.FeatureRequest;
import features.GainState;
import features.ModeState;
import gaia.RequestManager;
import listener.EqualizerView2;
import model.ButtonAction;
import model.ButtonConfig;
import request.Request;

/**
 * Stand-in for the GAIA client library's audio curation (ANC) set request (GAIA v3 feature 8):
 * AC_FEATURE_STATE (command 1: feature, state), MODE (command 4: mode) or GAIN (command 6: left,
 * right). When the earbuds accept it, the listener.EqualizerView2 subscribers hear the property's
 * new value and then the request's end by its command id; a refusal ends it as aborted.
 */
public final class SetPropertyCommand extends Request<Void, Void, ButtonAction> {
    public static final int FEATURE = 8;

    public final ButtonConfig property;
    public final Object value;

    public SetPropertyCommand(ButtonConfig property, Object value) {
        this.property = property;
        this.value = value;
    }

    public int getId() {
        switch (property) {
            case AC_FEATURE_STATE:
                return 1;
            case MODE:
                return 4;
            default:
                return 6;
        }
    }

    @Override
    public void run(RequestManager manager, Context context) {
        final byte[] payload;
        if (value instanceof FeatureRequest)
            payload = new byte[] { (byte) ((FeatureRequest) value).feature.value, (byte) ((FeatureRequest) value).state.value };
        else if (value instanceof ModeState)
            payload = new byte[] { (byte) ((ModeState) value).value };
        else
            payload = new byte[] { (byte) ((GainState) value).left, (byte) ((GainState) value).right };
        manager.send(this, FEATURE, getId(), payload);
    }

    @Override
    public void onResponse(RequestManager manager, int feature, int id, byte[] payload) {
        manager.publications.publish(FeatureId.AUDIO_CURATION, EqualizerView2.class, listener -> {
            listener.onPropertyChanged(property, value);
            listener.onRequestCompleted(id);
        });
    }

    @Override
    public void onError(RequestManager manager, int feature, int id, int reason) {
        manager.publications.publish(FeatureId.AUDIO_CURATION, EqualizerView2.class, listener -> listener.onRequestAborted(id));
    }
}
