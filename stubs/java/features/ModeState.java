package features;

/**
 * Stand-in for the GAIA client library's value of the audio curation MODE property.
 */
public final class ModeState {
    public final int value;

    public ModeState(int value) {
        this.value = value;
    }
}
