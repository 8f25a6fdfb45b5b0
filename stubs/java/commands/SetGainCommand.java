package commands;

import android.content.Context;

import feature.FeatureId;
import gaia.RequestManager;
import listener.MusicProcessingListener;
import model.MusicProcessingParam;
import request.Request;

/**
 * Stand-in for the GAIA client library's music processing request that sets the gain of one band
 * of the user equalizer (GAIA v3 feature 5, command 3: band, gain in 1/60 dB as a signed 16-bit
 * big-endian number). The music processing subscribers hear BAND_CHANGE when the earbuds accept it,
 * or onError.
 */
public final class SetGainCommand extends Request<Void, Void, Void> {
    public static final int FEATURE = 5;
    public static final int USER_SET_GAIN = 3;

    public final double gain;
    public final int band;

    public SetGainCommand(double gain, int band) {
        this.gain = gain;
        this.band = band;
    }

    @Override
    public void run(RequestManager manager, Context context) {
        int value = (int) Math.round(gain * 60);
        manager.send(this, FEATURE, USER_SET_GAIN, new byte[] { (byte) band, (byte) (value >> 8), (byte) value });
    }

    @Override
    public void onResponse(RequestManager manager, int feature, int id, byte[] payload) {
        manager.publications.publish(FeatureId.MUSIC_PROCESSING, MusicProcessingListener.class,
                listener -> listener.onParamChanged(MusicProcessingParam.BAND_CHANGE));
    }

    @Override
    public void onError(RequestManager manager, int feature, int id, int reason) {
        manager.publications.publish(FeatureId.MUSIC_PROCESSING, MusicProcessingListener.class, MusicProcessingListener::onError);
    }
}
