package barcode;

import android.content.Context;

import camera.FotaConfig;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.demo.GraphicOverlay;

import java.nio.ByteBuffer;
import java.util.List;

import scan.ScanResultCallback;

import vision.VisionProcessorBase;

/**
 * The QR frame processor of the old QR scan screen (written for the build: the first commit names
 * it as barcode.BarcodeProcessor and scanner.BarcodeScannerProcessor, the barcode processor of the
 * ML Kit quick-start sample, but holds no file of it). Its scanner looks for QR codes only;
 * QrScanResultListener reads the results with resultCallback. Of the camera's frames it keeps the
 * latest one while a frame is in detection and takes it up when that detection ends.
 */
public class BarcodeProcessor extends VisionProcessorBase<List<Barcode>> {
    public final BarcodeScanner scanner;
    public final ScanResultCallback resultCallback;

    public BarcodeProcessor(Context context, ScanResultCallback resultCallback) {
        super(context);
        this.resultCallback = resultCallback;
        scanner = BarcodeScanning.getClient(
                new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
    }

    @Override
    public final synchronized void processByteBuffer(ByteBuffer data, FotaConfig frameMetadata, GraphicOverlay overlay) {
        pendingBuffer = data;
        pendingMetadata = frameMetadata;
        if (lastBuffer == null && lastMetadata == null) {
            processPendingFrame(overlay);
        }
    }

    /** Drops the frames still to come, their results and the scanner. */
    public final void stop() {
        paused = true;
        executor.shutdown();
        timer.cancel();
        scanner.close();
    }
}
