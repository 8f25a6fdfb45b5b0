package camera;

import com.google.mlkit.vision.demo.GraphicOverlay;

import java.nio.ByteBuffer;

/**
 * Takes the camera's frames (written for the build: EqualizerQRScanActivity and
 * vision.VisionProcessorBase name it as camera.FrameProcessor, the frame processor of the ML Kit
 * quick-start sample, but the first commit holds no file of it).
 */
public interface FrameProcessor {
    /** One NV21 preview frame, with its size and rotation, for the overlay drawn over the preview. */
    void processByteBuffer(ByteBuffer data, FotaConfig frameMetadata, GraphicOverlay overlay);
}
