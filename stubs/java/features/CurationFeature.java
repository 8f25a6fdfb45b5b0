package features;

/**
 * Stand-in for the GAIA client library's audio curation features that can be switched on and off.
 */
public enum CurationFeature {
    ANC(1);

    public final int value;

    CurationFeature(int value) {
        this.value = value;
    }
}
