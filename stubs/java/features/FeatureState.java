package features;

/**
 * Stand-in for the GAIA client library's on/off state of an audio curation feature.
 */
public enum FeatureState {
    DISABLED(0),
    ENABLED(1);

    public final int value;

    FeatureState(int value) {
        this.value = value;
    }
}
