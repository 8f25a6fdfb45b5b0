package camera;

/**
 * Size and rotation of one camera frame (written for the build: vision.VisionProcessorBase reads it
 * as camera.FotaConfig, the frame metadata of the ML Kit quick-start sample, but the first commit
 * holds no file of it). rotation is in degrees: turning the frame by it makes it upright.
 */
public final class FotaConfig {
    public final int width;
    public final int height;
    public final int rotation;

    public FotaConfig(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }
}
