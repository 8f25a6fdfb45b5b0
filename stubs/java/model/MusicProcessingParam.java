package model;

/**
 * Stand-in for the GAIA client library's music processing (equalizer) events that
 * listener.MusicProcessingListener hears.
 */
public enum MusicProcessingParam {
    EQ_STATE,
    BAND_CHANGE
}
