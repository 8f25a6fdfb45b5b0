/*
 * Acts as both the success and failure listener for a detection task: success moves on to the next
 * buffered frame, and failure empties the overlay and reports the error.
 */
package vision;

import android.util.Log;
import android.widget.Toast;

import com.google.mlkit.vision.demo.GraphicOverlay;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class DetectionCallback implements OnSuccessListener<Object>, OnFailureListener {
	public final VisionProcessorBase processor;
	public final GraphicOverlay overlay;

	public DetectionCallback(VisionProcessorBase processor, GraphicOverlay overlay) {
		this.processor = processor;
		this.overlay = overlay;
	}

	@Override
	// Success listener
	public final void onSuccess(Object possiblyNull) {
		// Does nothing if no frame is pending or the processor is paused.
		processor.processPendingFrame(overlay);
	}

	@Override
	// Failure listener
	public final void onFailure(Exception e) {
		GraphicOverlay graphicOverlay = overlay;
		// Clearing before postInvalidate redraws the overlay empty, so results from an earlier
		// frame do not stay on screen.
		graphicOverlay.clear();
		graphicOverlay.postInvalidate();
		String message = "Failed to process. Error: " + e.getLocalizedMessage();
		Toast.makeText(
				graphicOverlay.getContext(), message + "\nCause: " + e.getCause(), Toast.LENGTH_SHORT)
				.show();
		Log.d("VisionProcessorBase", message);
		e.printStackTrace();
		Log.e("BarcodeProcessor", "Barcode detection failed " + e);
	}
}
