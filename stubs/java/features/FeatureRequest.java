package features;

/**
 * Stand-in for the GAIA client library's value of the audio curation AC_FEATURE_STATE property: a
 * feature and its state.
 */
public final class FeatureRequest {
    public final CurationFeature feature;
    public final FeatureState state;

    public FeatureRequest(CurationFeature feature, FeatureState state) {
        this.feature = feature;
        this.state = state;
    }
}
