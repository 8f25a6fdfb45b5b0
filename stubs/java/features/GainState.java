package features;

/**
 * Stand-in for the GAIA client library's value of the audio curation GAIN property: the leakthrough
 * gain of the left and right earbud (0 to 255).
 */
public final class GainState {
    public final int left;
    public final int right;

    public GainState(int left, int right) {
        this.left = left;
        this.right = right;
    }
}
