package app.cmd;

import android.content.Context;

import app.types.TouchMode;
import feature.FeatureId;
import gaia.RequestManager;
import listener.HandsetServiceListener;
import request.Request;

/**
 * Stand-in for the GAIA client library's handset service request that sets a handset service value
 * (GAIA v3 feature 13; the command id is given): the multipoint type. When the earbuds accept it the
 * listener.HandsetServiceListener subscribers hear the new value, otherwise onFeatureError.
 */
public final class MultipointCommand extends Request<Void, Void, Void> {
    public static final int FEATURE = 13;

    public final FeatureId feature;
    public final int id;
    public final TouchMode mode;

    public MultipointCommand(FeatureId feature, int id, TouchMode mode) {
        this.feature = feature;
        this.id = id;
        this.mode = mode;
    }

    @Override
    public void run(RequestManager manager, Context context) {
        manager.send(this, FEATURE, id, new byte[] { (byte) mode.value });
    }

    @Override
    public void onResponse(RequestManager manager, int feature, int id, byte[] payload) {
        manager.publications.publish(FeatureId.HANDSET_SERVICE, HandsetServiceListener.class,
                listener -> listener.onFeatureValue(this.feature, mode));
    }

    @Override
    public void onError(RequestManager manager, int feature, int id, int reason) {
        manager.publications.publish(FeatureId.HANDSET_SERVICE, HandsetServiceListener.class, HandsetServiceListener::onFeatureError);
    }
}
