/*
 * Scans QR codes either from the live camera preview or from a photo returned to onActivityResult
 * under request code 2, and hands both paths to a BarcodeProcessor whose ScanResultCallback gets
 * the detected codes. Camera use depends on the camera permission, plus storage write below
 * Android R; missing permissions are requested in onCreate with request code 1, and the camera
 * starts only once hasPermissions is true. startCameraSource builds the shared cameraSource once
 * and swaps in a fresh live processor under its processorLock each time it runs. onResume then
 * hands that source to the preview and starts it, onPause stops the preview's camera, and
 * onDestroy releases the camera and stops its processor.
 */
package com.dorrotia.controlapp.equalizersharing;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import barcode.BarcodeProcessor;
import camera.CameraSource;
import camera.FrameProcessor;
import handlers.ViewClickListener;
import scan.ScanResultCallback;
import vision.VisionProcessorBase;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.demo.CameraSourcePreview;
import com.google.mlkit.vision.demo.GraphicOverlay;
import com.dorrotia.controlapp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EqualizerQRScanActivity extends AppCompatActivity {

    /**
     * Built lazily by startCameraSource and reused after that; onResume sets it back to null only
     * when starting the preview throws IOException, so the next startCameraSource builds a new
     * one.
     */
    public CameraSource cameraSource = null;
    public CameraSourcePreview previewView;
    public GraphicOverlay graphicOverlay;
    /**
     * Reset to false on every onResume.
     */
    public boolean scanning;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer_qr_scan);

        previewView = findViewById(R.id.previewView);
        graphicOverlay = findViewById(R.id.graphicOverlay);
        findViewById(R.id.loadPhotoButton).setOnClickListener(new ViewClickListener(13, this));

        // When anything is missing, only the missing permissions are requested and the camera
        // waits for onRequestPermissionsResult; otherwise the camera starts right away.
        if (!hasPermissions()) {
            List<String> missingPermissions = new ArrayList<>();
            // Uses the same list as hasPermissions; for example, on API 29 with camera granted and
            // storage denied, only storage write is requested.
            for (String permission : Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE } : new String[] { Manifest.permission.CAMERA }) {
                boolean permissionGranted = ContextCompat.checkSelfPermission(this, permission)==PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) { continue; }
                missingPermissions.add(permission);
            }
            if (!missingPermissions.isEmpty()) {
                ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[0]), 1);
            }
        } else {
            startCameraSource();
        }
    }

    public void onGoBack(View button){ finish(); }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored. After a denial the screen has no camera
        // source until a later onResume finds every permission granted.
        if (requestCode != 1) return;
        if (hasPermissions()) {
            startCameraSource();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or an empty result intent leaves nothing to do.
        if(requestCode == 2 && resultCode == RESULT_OK && data != null) {
            Uri contentUri = data.getData();
            try {
                // Decodes the chosen image into a full bitmap; a read failure goes to the
                // IOException branch, which shows the same not-found dialog.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), contentUri);
                if (bitmap == null) {
                    showPhotoNotFoundDialog();
                    return;
                }
                // The single-photo scan uses its own processor, with true passed to the listener,
                // while the live camera uses false. It is stopped once its scan completes.
                VisionProcessorBase<List<Barcode>> frameProcessor = new BarcodeProcessor(this, new ScanResultCallback(this, true));
                // Rotation 0 is passed because the bitmap is used as stored. Detection is
                // asynchronous and draws on the same overlay as the live preview, and results
                // reach the ScanResultCallback rather than this method.
                frameProcessor.detectInFrame(InputImage.fromBitmap(bitmap, 0), graphicOverlay, null, SystemClock.elapsedRealtime())
                        .addOnCompleteListener(task -> ((BarcodeProcessor) frameProcessor).stop());
            } catch (IOException e) {
                e.printStackTrace();
                showPhotoNotFoundDialog();
            }
        }
    }

    public static final int NO_RESULT = 0;

    /**
     * Shown when the picked photo cannot be read or decoded; the positive button has no listener,
     * so it only dismisses the dialog.
     */
    public final void showPhotoNotFoundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.load_from_photo_library);
        builder.setMessage(R.string.load_photo_qr_not_found);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    public final boolean hasPermissions(){
        // Every permission must be granted; once one is denied, the result stays false. Storage
        // write is asked for only below Android R, where it can still be granted.
        boolean granted = true;
        // With &= every permission is checked, and one denial makes the whole result false:
        // granted camera and denied storage on API 29 give true & true & false = false.
        for(String permission : Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE } : new String[] { Manifest.permission.CAMERA }) {
            granted &= ContextCompat.checkSelfPermission(this, permission)==PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }

    /**
     * Runs from onCreate, from onRequestPermissionsResult and from every onResume, so each call
     * installs a new live processor (callback flag false) while keeping the same CameraSource.
     */
    public final void startCameraSource() {
        if(cameraSource==null) cameraSource = new CameraSource(this, graphicOverlay);
        CameraSource source = cameraSource;
        BarcodeProcessor processor = new BarcodeProcessor(this, new ScanResultCallback(this, false));
        // Replace the frame processor, stopping the previous one
        synchronized (source.processorLock) {
            source.graphicOverlay.clear();
            FrameProcessor previous = source.frameProcessor;
            // The cast holds because startCameraSource is the only code here that sets
            // frameProcessor, and it always sets a BarcodeProcessor.
            if (previous != null) ((BarcodeProcessor) previous).stop();
            source.frameProcessor = processor;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // cameraSource is only set in onResume once a camera source exists.
        if(previewView.cameraSource!=null) previewView.cameraSource.stop();
    }

    @Override
    public final void onResume(){
        super.onResume();
        scanning = false;
        if (hasPermissions()){
            startCameraSource();
            if (cameraSource != null) {
                try {
                    // Links the preview to this screen's overlay and camera source, then asks it
                    // to start. An IOException from starting leads to the teardown below.
                    previewView.overlay = graphicOverlay;
                    previewView.cameraSource = cameraSource;
                    previewView.startRequested = true;
                    previewView.startIfReady();
                } catch (IOException se) {
                    // Release the camera and stop its frame processor
                    synchronized (cameraSource.processorLock) {
                        cameraSource.stop();
                        cameraSource.graphicOverlay.clear();
                        FrameProcessor processor = cameraSource.frameProcessor;
                        if (processor != null) ((BarcodeProcessor) processor).stop();
                    }
                    // Cleared so that the next startCameraSource creates a fresh CameraSource.
                    cameraSource = null;
                }
            }
        }
    }

    @Override
    public final void onDestroy(){
        super.onDestroy();
        // Same teardown as the failure path in onResume, but the field is left set because the
        // activity is ending.
        if(cameraSource!=null) {
            // Release the camera and stop its frame processor
            synchronized (cameraSource.processorLock) {
                cameraSource.stop();
                cameraSource.graphicOverlay.clear();
                FrameProcessor processor = cameraSource.frameProcessor;
                if (processor != null) ((BarcodeProcessor) processor).stop();
            }
        }
    }

}
