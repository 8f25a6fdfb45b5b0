package model;

/**
 * Stand-in for the GAIA client library's audio curation (ANC) properties, as listener.EqualizerView2
 * hears them and commands.SetPropertyCommand sets them.
 */
public enum ButtonConfig {
    AC_FEATURE_STATE,
    MODE,
    GAIN
}
