package com.dorrotia.controlapp.equalizersharing;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;

import callback.ScanResultListener;
import camera.CameraSource;
import camera.FrameProcessor;
import clicks.ViewClickListener;
import scanner.BarcodeScannerProcessor;
import vision.VisionProcessorBase;

import com.google.mlkit.vision.demo.CameraSourcePreview;
import com.google.mlkit.vision.demo.GraphicOverlay;
import com.dorrotia.controlapp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an equalizer QR code, either live from the camera or from a photo picked from the library.
 */
public class EqualizerQRScanActivity extends d.d_2 {

    public CameraSource cameraSource = null;
    public CameraSourcePreview previewView;
    public GraphicOverlay graphicOverlay;
    public boolean scanning;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer_qr_scan);

        previewView = findViewById(R.id.previewView);
        graphicOverlay = findViewById(R.id.graphicOverlay);
        findViewById(R.id.loadPhotoButton).setOnClickListener(new ViewClickListener(13, this));

        // Asks only for the permissions not yet granted, using request code 1.
        if (!hasPermissions()) {
            List<String> missingPermissions = new ArrayList<>();
            for (String permission : new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE }) {
                boolean permissionGranted = w0.a_2.a(this, permission)==PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) { continue; }
                missingPermissions.add(permission);
            }
            if (!missingPermissions.isEmpty()) {
                v0.a_2.d(this, missingPermissions.toArray(new String[0]), 1);
            }
        } else {
            startCameraSource();
        }
    }

    public void onGoBack(View button){ finish(); }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are ignored; the camera starts only when every permission is now
        // granted.
        if (requestCode != 1) return;
        if (hasPermissions()) {
            startCameraSource();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the photo pick; cancelled picks and empty results are ignored.
        if(requestCode == 2 && resultCode == RESULT_OK && data != null) {
            Uri contentUri = data.getData();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), contentUri);
                // The single-photo scan uses its own processor, with true passed to the listener,
                // while the live camera uses false.
                VisionProcessorBase<List<v8.a_2>> frameProcessor = new BarcodeScannerProcessor(this, new ScanResultListener(this, true));
                frameProcessor.detectInFrame(y8.a_2.a(bitmap), graphicOverlay, null, SystemClock.elapsedRealtime());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static final int NO_RESULT = 0;

    public final void showPhotoNotFoundDialog() {
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(this);
        builder.f(R.string.load_from_photo_library);
        builder.b(R.string.load_photo_qr_not_found);
        builder.d(null);
        builder.g();
    }

    public final boolean hasPermissions(){
        // Every permission must be granted; once one is denied, the result stays false.
        boolean granted = true;
        for(String permission : new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE }) {
            granted &= w0.a_2.a(this, permission)==PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }

    public final void startCameraSource() {
        // The camera source is created once and reused; later calls only replace its frame
        // processor.
        if(cameraSource==null) cameraSource = new CameraSource(this, graphicOverlay);
        CameraSource source = cameraSource;
        BarcodeScannerProcessor processor = new BarcodeScannerProcessor(this, new ScanResultListener(this, false));
        // Replace the frame processor, stopping the previous one
        synchronized (source.processorLock) {
            source.graphicOverlay.a();
            FrameProcessor previous = source.frameProcessor;
            if (previous != null) ((BarcodeScannerProcessor) previous).stop();
            source.frameProcessor = processor;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // g is only set in onResume once a camera source exists.
        if(previewView.g!=null) previewView.g.stop();
    }

    @Override
    public final void onResume(){
        super.onResume();
        scanning = false;
        if (hasPermissions()){
            startCameraSource();
            if (cameraSource != null) {
                try {
                    // The overlay and camera source are attached to the preview before it is
                    // started.
                    previewView.h = graphicOverlay;
                    previewView.g = cameraSource;
                    previewView.e = true;
                    previewView.b();
                } catch (IOException se) {
                    // Release the camera and stop its frame processor
                    synchronized (cameraSource.processorLock) {
                        cameraSource.stop();
                        cameraSource.graphicOverlay.a();
                        FrameProcessor processor = cameraSource.frameProcessor;
                        if (processor != null) ((BarcodeScannerProcessor) processor).stop();
                    }
                    // Cleared after a failed start, so the next startCameraSource builds a new
                    // camera source.
                    cameraSource = null;
                }
            }
        }
    }

    @Override
    public final void onDestroy(){
        super.onDestroy();
        // Releases the camera and stops the frame processor under the same lock used when swapping
        // processors.
        if(cameraSource!=null) {
            // Release the camera and stop its frame processor
            synchronized (cameraSource.processorLock) {
                cameraSource.stop();
                cameraSource.graphicOverlay.a();
                FrameProcessor processor = cameraSource.frameProcessor;
                if (processor != null) ((BarcodeScannerProcessor) processor).stop();
            }
        }
    }

}
