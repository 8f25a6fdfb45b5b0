/*
 * Checks that the QR code drawn on the equalizer share card scans back as its share code on both
 * scan screens. A card is drawn from a shown QrShareDialog and fed to EqualizerQRScanActivity
 * twice: as an NV21 camera buffer, and as a picked photo written to a temporary PNG that
 * PhoneHost.PhotoLibrary decodes from its Uri. A white photo must leave the screen open with a
 * dialog. EqualizerQRScanNewActivity is started through the Flutter method channel and receives
 * hand-built CameraX frames through its analyzer. Its result is then passed back to the Flutter
 * activity so the Dart-side callback sees the code.
 */
package com.dorrotia.controlapp.equalizersharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.media.Image;
import android.app.Activity;
import android.app.Application;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;

import com.dorrotia.controlapp.PhoneHost;
import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;

import app.tasks.BaseActivity;
import camera.FotaConfig;
import listeners.QrShareDialog;

/**
 * The code on the share card comes back from the old scan screen's camera and from a photo as the
 * share code; a photo without a code is answered with the not-found dialog. The new scan screen,
 * started from a channel, finds the code in a live frame that follows frames without one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhoneHost.PhotoLibrary.class)
public class EqualizerQRTest {
    /** A camera frame as CameraX hands it: one luminance plane, closed by whoever analyses it. */
    private static final class Frame implements ImageProxy, ImageInfo {
        /**
         * Null when the frame has no picture; the analyzer then gets a frame of size 0 with no
         * image.
         */
        final Image image;
        /**
         * Set by close(); each test frame must end up closed, since the camera sends no next frame
         * before that.
         */
        boolean closed;

        Frame(Bitmap picture) {
            image = picture == null ? null : new Image() {
                // Only the first width*height bytes of the NV21 array are exposed, so the single
                // plane is pure luminance; for a 4x2 picture that is 8 of the 12 bytes.
                final ByteBuffer luma = ByteBuffer.wrap(nv21(picture).array(), 0, picture.getWidth() * picture.getHeight());
                @Override public int getFormat() { return 35; }
                @Override public int getWidth() { return picture.getWidth(); }
                @Override public int getHeight() { return picture.getHeight(); }
                @Override public long getTimestamp() { return 0; }
                @Override public int getTransform() { return 0; }
                @Override public int getScalingMode() { return 0; }
                // Row stride equals the width and pixel stride is 1, so pixel (x, y) sits at
                // y*width + x, the layout nv21 writes.
                @Override public Plane[] getPlanes() {
                    return new Plane[] {new Plane() {
                        @Override public int getRowStride() { return picture.getWidth(); }
                        @Override public int getPixelStride() { return 1; }
                        @Override public ByteBuffer getBuffer() { return luma; }
                    }};
                }
                // The inner Image has nothing to release; closing is tracked on the Frame.
                @Override public void close() { }
            };
        }

        /**
         * Only records the close for the assertion in the live-scan test.
         */
        @Override public void close() { closed = true; }
        @Override public Rect getCropRect() { return null; }
        @Override public void setCropRect(Rect rect) { }
        @Override public int getFormat() { return 35; }
        @Override public int getHeight() { return image == null ? 0 : image.getHeight(); }
        @Override public int getWidth() { return image == null ? 0 : image.getWidth(); }
        /**
         * No PlaneProxy planes are offered, so pixels reach the analyzer only through getImage.
         */
        @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[0]; }
        /**
         * The frame is its own ImageInfo, with zero timestamp and zero rotation, so it is analysed
         * upright.
         */
        @Override public ImageInfo getImageInfo() { return this; }
        @Override public Image getImage() { return image; }
        @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
        @Override public long getTimestamp() { return 0; }
        @Override public int getRotationDegrees() { return 0; }
        @Override public void populateExifData(ExifData.Builder exifBuilder) { }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A camera frame as the old camera gives it: NV21, the luminance first, then grey chroma. */
    private static ByteBuffer nv21(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // One luminance byte per pixel plus half as many chroma bytes: a 4x2 bitmap needs 8 + 4 =
        // 12 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                // Luminance uses the 0.299/0.587/0.114 weights in integer form; white (255, 255,
                // 255) gives 1000*255/1000 = 255 and black gives 0.
                frame[y * width + x] = (byte) ((299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000);
            }
        }
        // The chroma part starts right after the luminance plane, at index width*height.
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return ByteBuffer.wrap(frame);
    }

    /** The share dialog's card of the share code K7Q2ZP. */
    private static Bitmap shareCard() {
        // The dialog needs a host activity with a fragment manager to be shown.
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        QrShareDialog share = new QrShareDialog();
        share.activity = host;
        // Seven bands, each ranging from -12 to 12; the current gains lie inside that range.
        share.setMinGains(new byte[] {-12, -12, -12, -12, -12, -12, -12});
        share.setMaxGains(new byte[] {12, 12, 12, 12, 12, 12, 12});
        share.setCurrentGains(new byte[] {0, 3, 6, -1, -4, 12, 0});
        // The share code the scans must read back.
        share.deviceName = "K7Q2ZP";
        share.show(host.getSupportFragmentManager(), "EqualizerQRShareDialog");
        // show() only commits a fragment transaction; idling the main looper runs it so the dialog
        // is up before the card is drawn at 640.
        shadowOf(Looper.getMainLooper()).idle();
        return share.createQrBitmap(640);
    }

    /**
     * PNG at quality 100 is lossless, so the decoded photo has the card's exact pixels.
     */
    private Uri photo(String name, Bitmap picture) throws IOException {
        File photo = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(photo);
    }

    @Test
    public void theShareCardsCodeIsScannedAsItsShareCodeAndAPhotoWithoutOneSaysSo() throws Exception {
        Bitmap card = shareCard();

        // As on Android 11 and later, where storage write is never granted.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA);
        EqualizerQRScanActivity scan = Robolectric.buildActivity(EqualizerQRScanActivity.class).setup().get();
        // Hands the card straight to the old camera's frame processor as one NV21 buffer, together
        // with the card's width and height.
        scan.cameraSource.frameProcessor.processByteBuffer(
                nv21(card), new FotaConfig(card.getWidth(), card.getHeight(), 0), scan.graphicOverlay);
        // Idling runs whatever the processor left for the main looper before the screen is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("K7Q2ZP", shadowOf(scan).getResultIntent().getStringExtra("shareCode"));

        EqualizerQRScanActivity pick = Robolectric.buildActivity(EqualizerQRScanActivity.class).setup().get();
        // Calls onActivityResult directly, as the photo picker would return, with the file Uri as
        // the intent's data.
        pick.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(photo("card.png", card)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pick.isFinishing());
        assertEquals("K7Q2ZP", shadowOf(pick).getResultIntent().getStringExtra("shareCode"));

        // A plain white photo with no code in it.
        Bitmap blank = Bitmap.createBitmap(320, 375, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        pick = Robolectric.buildActivity(EqualizerQRScanActivity.class).setup().get();
        pick.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(photo("blank.png", blank)));
        shadowOf(Looper.getMainLooper()).idle();
        // Without a code the screen stays open and shows the not-found dialog instead of returning
        // a result.
        assertFalse(pick.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theLiveScanFindsTheCodeAfterFramesWithoutOneAndDartGetsIt() throws Exception {
        Bitmap card = shareCard();
        // PhoneHost.start grants the camera and the other permissions, and backCamera registers
        // the back camera that CameraX looks for.
        Application app = PhoneHost.start();
        PhoneHost.backCamera();

        // Dart asks the channel of an open Flutter screen for a scan.
        FlutterFragmentActivity flutter = Robolectric.buildActivity(FlutterFragmentActivity.class,
                FlutterFragmentActivity.withCachedEngine("flutter_engine").build(app)).setup().get();
        // A channel on the Dart side of the cached engine, so invokeMethod reaches the app's
        // handler as a call from Dart would.
        MethodChannel dart = new MethodChannel(
                FlutterEngineCache.getInstance().get("flutter_engine").getDartExecutor().getDartSide(), "com.dorrotia.controlapp.aero2");
        Map<String, Object> range = new HashMap<>();
        range.put("bandCount", 7);
        range.put("minimumGains", new double[] {-12, -12, -12, -12, -12, -12, -12});
        range.put("maximumGains", new double[] {12, 12, 12, 12, 12, 12, 12});
        // The callback stores the result, the error code or a marker, so the final assertion can
        // tell them apart.
        Object[] heard = new Object[1];
        dart.invokeMethod("scanEqualizerQR", range, new MethodChannel.Result() {
            @Override public void success(Object result) { heard[0] = result; }
            @Override public void error(String code, String message, Object details) { heard[0] = code; }
            @Override public void notImplemented() { heard[0] = "not implemented"; }
        });
        // The handler starts the scan screen for a result; its intent is reused to build the new
        // screen.
        Intent scanIntent = shadowOf(flutter).getNextStartedActivityForResult().intent;
        EqualizerQRScanNewActivity scan = Robolectric.buildActivity(EqualizerQRScanNewActivity.class, scanIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The camera keeps only the latest frame: it sends the next one once the last is closed.
        Field subscribed = ImageAnalysis.class.getDeclaredField("mSubscribedAnalyzer");
        subscribed.setAccessible(true);
        ImageAnalysis.Analyzer analyzer = (ImageAnalysis.Analyzer) subscribed.get(scan.cameraImageAnalysis);
        Bitmap blank = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // A frame without an image, two white frames and then the card, in that order, so the code
        // is found only after frames without one.
        for (Bitmap picture : new Bitmap[] {null, blank, blank, card}) {
            Frame frame = new Frame(picture);
            analyzer.analyze(frame);
            shadowOf(Looper.getMainLooper()).idle();
            // Each frame must be closed after analysis, whether or not a code was found, or a real
            // camera would send no more.
            assertTrue(frame.closed);
        }
        // The card frame finishes the screen with its result.
        assertTrue(scan.isFinishing());
        // Passes the scan's result back to the Flutter activity, as Android would on return, which
        // completes Dart's pending call.
        shadowOf(flutter).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // Dart's callback receives the share code.
        assertEquals("K7Q2ZP", heard[0]);
    }
}
