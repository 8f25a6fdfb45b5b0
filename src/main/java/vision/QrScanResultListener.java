/*
 * Handles a successful barcode detection for one frame. It adds the frame's latencies to the
 * processor's shared statistics, redraws the camera image, and reads the first barcode as either a
 * share code or a ten-band gain list. A match is returned to the scan activity as an OK result and
 * finishes it; otherwise the activity may show a not-found dialog. The processor, result callback
 * and owner are reached by casts, so they must be a BarcodeProcessor, a ScanResultCallback and an
 * EqualizerQRScanActivity.
 */
package vision;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import barcode.BarcodeProcessor;

import com.google.mlkit.vision.demo.GraphicOverlay;
import com.dorrotia.controlapp.equalizersharing.EqualizerQRScanActivity;

import app.model2.Equalizer;

import java.util.List;

import scan.ScanResultCallback;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.demo.CameraImageGraphic;

// Success Listener
public final class QrScanResultListener implements OnSuccessListener<Object> {
	public final VisionProcessorBase processor;
	public final Bitmap originalCameraImage;
	public final long startTimeMs;
	/**
	 * Holds the time the detector call started, because detectInFrame passes detectorStartMs in
	 * this position.
	 */
	public final long frameStartMs;
	public final GraphicOverlay graphicOverlay;

	public QrScanResultListener(
			VisionProcessorBase processor,
			long startTimeMs,
			long frameStartMs,
			GraphicOverlay graphicOverlay,
			Bitmap originalCameraImage) {
		this.processor = processor;
		this.startTimeMs = startTimeMs;
		this.frameStartMs = frameStartMs;
		this.graphicOverlay = graphicOverlay;
		this.originalCameraImage = originalCameraImage;
	}

	@Override
	public final void onSuccess(Object possiblyNull) {
		VisionProcessorBase processor = this.processor;
		long startTimeMs = this.startTimeMs;
		long frameStartMs = this.frameStartMs;
		GraphicOverlay graphicOverlay = this.graphicOverlay;
		Bitmap originalCameraImage = this.originalCameraImage;
		long endTimeMs = SystemClock.elapsedRealtime();
		// Example: frame start 1000 ms, detector start 1040 ms and end 1100 ms give a frame
		// latency of 100 ms and a detector latency of 60 ms.
		long currentFrameLatency = endTimeMs - startTimeMs;
		long currentDetectorLatency = endTimeMs - frameStartMs;
		processor.numRuns++;
		processor.runsInWindow++;
		processor.totalFrameLatency = processor.totalFrameLatency + currentFrameLatency;
		processor.maxFrameLatency = Math.max(currentFrameLatency, processor.maxFrameLatency);
		processor.minFrameLatency = Math.min(currentFrameLatency, processor.minFrameLatency);
		processor.totalDetectorLatency += currentDetectorLatency;
		processor.maxDetectorLatency = Math.max(currentDetectorLatency, processor.maxDetectorLatency);
		processor.minDetectorLatency = Math.min(currentDetectorLatency, processor.minDetectorLatency);
		// The processor's timer zeroes runsInWindow every second, so this block runs only on the
		// first result after each reset; averages use integer division over all runs so far.
		if (processor.runsInWindow == 1) {
			Log.d("VisionProcessorBase", "Num of Runs: " + processor.numRuns);
			Log.d(
					"VisionProcessorBase",
					"Frame latency: max="
							+ processor.maxFrameLatency
							+ ", min="
							+ processor.minFrameLatency
							+ ", avg="
							+ processor.totalFrameLatency / (long) processor.numRuns
			);
			Log.d(
					"VisionProcessorBase",
					"Detector latency: max="
							+ processor.maxDetectorLatency
							+ ", min="
							+ processor.minDetectorLatency
							+ ", avg="
							+ processor.totalDetectorLatency / (long) processor.numRuns
			);
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			processor.activityManager.getMemoryInfo(info);
			// Dividing bytes by 1048576 gives whole megabytes.
			Log.d("VisionProcessorBase", "Memory available in system: " + info.availMem / 1048576L + " MB");
		}
		// Clearing first leaves only this frame's graphics; a null bitmap from a failed conversion
		// adds no image.
		graphicOverlay.clear();
		if (originalCameraImage != null) {
			CameraImageGraphic imageGraphic =
					new CameraImageGraphic(graphicOverlay, originalCameraImage);
			synchronized (graphicOverlay.lock) {
				graphicOverlay.graphics.add(imageGraphic);
			}
		}
		BarcodeProcessor barcodeProcessor = (BarcodeProcessor) processor;
		List<Barcode> barcodes = (List<Barcode>) possiblyNull;
		ScanResultCallback callback = (ScanResultCallback) barcodeProcessor.resultCallback;
		EqualizerQRScanActivity activity = (EqualizerQRScanActivity) callback.owner;
		// scanning becomes true once a result is accepted, so frames that finish after that are
		// ignored.
		if (!activity.scanning) {
			if (barcodes.size() == 0) {
				if (callback.notifyOnFailure) {
					activity.showPhotoNotFoundDialog();
				}
			} else {
				// Only the first detected barcode is considered.
				String rawValue = barcodes.get((int) 0).getRawValue();
				if (rawValue == null) {
					if (callback.notifyOnFailure) {
						activity.showPhotoNotFoundDialog();
					}
				} else {
					// An accepted value has exactly three colon-separated parts; String.split
					// drops trailing empty strings, so "xround-eq:2:" gives two parts and is
					// rejected.
					String[] shareCodeParts = rawValue.split(":");
					String shareCode = null;
					if (shareCodeParts.length == 3 && shareCodeParts[0].equals("xround-eq") && shareCodeParts[1].equals("2")) {
						shareCode = shareCodeParts[2];
					}
					if (shareCode != null) {
						activity.scanning = true;
						Intent intent = new Intent();
						intent.putExtra("shareCode", shareCode);
						activity.setResult(Activity.RESULT_OK, intent);
						activity.finish();
					} else {
						String[] eqSettingParts = rawValue.split(":");
						byte[] gains = null;
						// Example: "xround-eq:1:" followed by ten comma-separated integers is
						// accepted only if each one parses as a byte and lies between its band's
						// minimum and maximum.
						if (eqSettingParts.length == 3 && eqSettingParts[0].equals("xround-eq") && eqSettingParts[1].equals("1")) {
							String[] gainsParts = eqSettingParts[2].split(",");
							if (gainsParts.length == 10) {
								byte[] g = new byte[10];
								int i = 0;
								for (; i < 10; i++) {
									try {
										g[i] = Byte.parseByte(gainsParts[i]);
										if (g[i] < Equalizer.BAND_MINIMUM_GAINS[i] || g[i] > Equalizer.BAND_MAXIMUM_GAINS[i]) {
											break;
										}
									} catch (NumberFormatException ignored) {
										// An empty or non-numeric entry, or one outside -128..127,
										// ends the loop with i below 10.
										break;
									}
								}
								// Only a complete set of valid in-range gains is accepted
								if (i == 10) {
									gains = g;
								}
							}
						}
						if (gains != null) {
							activity.scanning = true;
							Intent intent = new Intent();
							intent.putExtra("gains", gains);
							activity.setResult(Activity.RESULT_OK, intent);
							activity.finish();
						} else if (callback.notifyOnFailure) {
							activity.showPhotoNotFoundDialog();
						}
					}
				}
			}
		}
		graphicOverlay.postInvalidate();
	}
}
