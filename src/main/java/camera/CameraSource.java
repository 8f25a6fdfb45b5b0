package camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.mlkit.vision.demo.GraphicOverlay;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The camera of the old QR scan screen (written for the build: EqualizerQRScanActivity creates it as
 * camera.CameraSource(activity, overlay), the camera class of the ML Kit quick-start sample, but the
 * first commit holds no file of it). start opens the back camera through android.hardware.Camera,
 * shows its preview on the surface given and hands each NV21 preview frame, with its size and the
 * rotation that makes it upright on the activity's display, to the frame processor. The screen
 * swaps the processor under processorLock.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    public final Object processorLock = new Object();
    public final Activity activity;
    public final GraphicOverlay graphicOverlay;
    public FrameProcessor frameProcessor;
    private Camera camera;

    public CameraSource(Activity activity, GraphicOverlay graphicOverlay) {
        this.activity = activity;
        this.graphicOverlay = graphicOverlay;
        graphicOverlay.clear();
    }

    public synchronized void start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
            }
        }
        if (cameraId < 0) {
            throw new IOException("Could not find requested camera.");
        }
        Camera opened = Camera.open(cameraId);
        Camera.Parameters parameters = opened.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        opened.setParameters(parameters);
        Camera.Size size = parameters.getPreviewSize();
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3.
        int displayDegrees = 90 * activity.getWindowManager().getDefaultDisplay().getRotation();
        FotaConfig metadata = new FotaConfig(size.width, size.height, (info.orientation - displayDegrees + 360) % 360);
        opened.setPreviewCallback((data, previewCamera) -> {
            FrameProcessor processor;
            synchronized (processorLock) {
                processor = frameProcessor;
            }
            if (processor != null) {
                processor.processByteBuffer(ByteBuffer.wrap(data), metadata, graphicOverlay);
            }
        });
        try {
            opened.setPreviewDisplay(holder);
            opened.startPreview();
        } catch (IOException e) {
            opened.release();
            throw e;
        }
        camera = opened;
    }

    /** Stops the preview and releases the camera. */
    public synchronized void stop() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }
}
