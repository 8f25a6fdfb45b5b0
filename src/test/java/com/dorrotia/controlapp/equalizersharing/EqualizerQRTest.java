package com.dorrotia.controlapp.equalizersharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import app.tasks.BaseActivity;
import camera.FotaConfig;
import listeners.QrShareDialog;

/**
 * The code on the share card comes back from the old scan screen's camera as the share code; a
 * photo without a code is answered with the not-found dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EqualizerQRTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A camera frame as the old camera gives it: NV21, the luminance first, then grey chroma. */
    private static ByteBuffer nv21(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                frame[y * width + x] = (byte) ((299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000);
            }
        }
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return ByteBuffer.wrap(frame);
    }

    @Test
    public void theShareCardsCodeIsScannedAsItsShareCodeAndAPhotoWithoutOneSaysSo() throws Exception {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        QrShareDialog share = new QrShareDialog();
        share.activity = host;
        share.setMinGains(new byte[] {-12, -12, -12, -12, -12, -12, -12});
        share.setMaxGains(new byte[] {12, 12, 12, 12, 12, 12, 12});
        share.setCurrentGains(new byte[] {0, 3, 6, -1, -4, 12, 0});
        share.deviceName = "K7Q2ZP";
        share.show(host.getSupportFragmentManager(), "EqualizerQRShareDialog");
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap card = share.createQrBitmap(640);

        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EqualizerQRScanActivity scan = Robolectric.buildActivity(EqualizerQRScanActivity.class).setup().get();
        scan.cameraSource.frameProcessor.processByteBuffer(
                nv21(card), new FotaConfig(card.getWidth(), card.getHeight(), 0), scan.graphicOverlay);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("K7Q2ZP", shadowOf(scan).getResultIntent().getStringExtra("shareCode"));

        Bitmap blank = Bitmap.createBitmap(320, 375, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        File photo = folder.newFile("blank.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            blank.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        EqualizerQRScanActivity pick = Robolectric.buildActivity(EqualizerQRScanActivity.class).setup().get();
        pick.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pick.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
