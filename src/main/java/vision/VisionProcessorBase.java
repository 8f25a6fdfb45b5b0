/*
 * Runs each camera frame through barcode detection and keeps the shared latency statistics.
 * processFrame turns the NV21 buffer into a rotated bitmap for display, and detectInFrame then
 * starts the scanner and attaches the result and failure listeners. A further success listener
 * calls processPendingFrame, which takes the frame buffered in the meantime and starts the cycle
 * again. Listeners run on the main-thread executor wrapped in a ListenerExecutor, while a Timer
 * thread zeroes runsInWindow every second.
 */
package vision;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.SystemClock;
import android.util.Log;

import barcode.BarcodeProcessor;

import camera.FotaConfig;
import camera.FrameProcessor;
import camera.ListenerExecutor;

import com.google.mlkit.vision.demo.GraphicOverlay;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.common.InputImage;

/**
 * Abstract base class for ML Kit frame processors.
 */
public abstract class VisionProcessorBase<T> implements FrameProcessor {

	public final ListenerExecutor executor;

	public final ActivityManager activityManager;
	public final Timer timer;

	public ByteBuffer pendingBuffer;
	public FotaConfig pendingMetadata;

	public ByteBuffer lastBuffer;
	public FotaConfig lastMetadata;

	public boolean paused;

	public VisionProcessorBase(Context context) {
		timer = new Timer();
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		executor = new ListenerExecutor(TaskExecutors.MAIN_THREAD);
		// Resets the per-second run counter
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runsInWindow = 0;
			}
		}, 0, 1000);
	}

	public final void processFrame(ByteBuffer buffer, FotaConfig frameMetadata, GraphicOverlay overlay) {
		long frameStartMs = SystemClock.elapsedRealtime();

		// Rewinding copies the whole frame, from position zero to the limit, into the array that
		// YuvImage needs.
		buffer.rewind();
		final int bufferSize = buffer.limit();
		byte[] bytes = new byte[bufferSize];
		buffer.get(bytes, 0, bufferSize);

		Bitmap bitmap = null;
		try {
			// Any failure in conversion or rotation is caught below and leaves bitmap null, so no
			// camera image is drawn for this frame.
			YuvImage yuvImage = new YuvImage(bytes, ImageFormat.NV21, frameMetadata.width, frameMetadata.height, null);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			yuvImage.compressToJpeg(new Rect(0, 0, frameMetadata.width, frameMetadata.height), 80, os); //Compresses the image
			byte[] jpegByteArray = os.toByteArray();

			bitmap = BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.length);
			os.close();

			int rotationDegrees = frameMetadata.rotation;

			//Rotates the image on a matrix
			Matrix matrix = new Matrix();
			// Example: rotation 90 on a 640x480 frame gives a 480x640 bitmap, and a scale of 1
			// keeps that size.
			matrix.postRotate(rotationDegrees);
			matrix.postScale(1, 1);
			Bitmap rotatedImage =
					Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// createBitmap can return the source itself, so the source is recycled only when a new
			// bitmap was made.
			if (rotatedImage != bitmap) {
				bitmap.recycle();
			}
			bitmap = rotatedImage;
		} catch (Exception e) {
			String err = "Error: " + e.getMessage();
			Log.e("VisionProcessorBase", err);
			bitmap = null;
		}

		long imageCreatedMs = SystemClock.elapsedRealtime();
		// Detection reads the original buffer; the bitmap is used only for drawing.
		InputImage frame = InputImage.fromByteBuffer(
				buffer, frameMetadata.width,
				frameMetadata.height, frameMetadata.rotation, InputImage.IMAGE_FORMAT_NV21
		);
		Task detectionT = detectInFrame(frame, overlay, bitmap, frameStartMs);
		DetectionCallback callback = new DetectionCallback(this, overlay);
		// This listener moves on to the pending frame only after a detection succeeds.
		detectionT.addOnSuccessListener(executor, callback);
	}

	public final Task detectInFrame(InputImage image, GraphicOverlay overlay, Bitmap originalCameraImage, long frameStartMs) {
		long detectorStartMs = SystemClock.elapsedRealtime();
		Task detection = ((BarcodeProcessor) this).scanner.process(image);
		QrScanResultListener resultListener =
				new QrScanResultListener(this, frameStartMs, detectorStartMs, overlay, originalCameraImage);
		ListenerExecutor listenerExecutor = executor;
		detection.addOnSuccessListener(listenerExecutor, resultListener);
		detection.addOnFailureListener(listenerExecutor, new DetectionCallback(this, overlay));
		return detection;
	}

	/**
	 * Clearing pending before processing means each buffered frame is processed at most once;
	 * nothing runs if the buffer or metadata is missing or paused is set.
	 */
	public final synchronized void processPendingFrame(GraphicOverlay overlay) {
		lastBuffer = pendingBuffer;
		lastMetadata = pendingMetadata;
		pendingBuffer = null;
		pendingMetadata = null;
		if (lastBuffer != null && lastMetadata != null && !paused) {
			processFrame(lastBuffer, lastMetadata, overlay);
		}
	}

	// Latency statistics
	public int numRuns = 0;
	public long totalFrameLatency = 0;
	public long maxFrameLatency = 0;
	public long minFrameLatency = Long.MAX_VALUE;
	public long totalDetectorLatency = 0;
	public long maxDetectorLatency = 0;
	public long minDetectorLatency = Long.MAX_VALUE;
	public int runsInWindow = 0;
}
