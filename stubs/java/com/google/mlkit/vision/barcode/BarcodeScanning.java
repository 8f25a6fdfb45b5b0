package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Stands in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning, which no registry
 * serves: hands out scanners that hand the decoding on to ZXing. A scanner reads the image the
 * caller gives as luminance (a Bitmap's pixels, the first plane of a camera's media Image, the Y
 * bytes of an NV21 buffer) and lists every code ZXing finds in it, none when there is none. QR codes
 * read in any orientation, so the image's rotation is not applied. The task is complete when
 * process returns; Play services Tasks runs its listeners.
 */
public class BarcodeScanning {

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new ZxingBarcodeScanner(options);
    }

    private static final class ZxingBarcodeScanner implements BarcodeScanner {
        private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        private boolean closed;

        ZxingBarcodeScanner(BarcodeScannerOptions options) {
            if ((options.getBarcodeFormats() & Barcode.FORMAT_QR_CODE) != 0) {
                hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
            }
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }

        @Override
        public synchronized Task<List<Barcode>> process(InputImage image) {
            if (closed) {
                return Tasks.forException(new IllegalStateException("This detector is already closed!"));
            }
            List<Barcode> barcodes = new ArrayList<>();
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(luminance(image)));
            try {
                for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints)) {
                    barcodes.add(new Barcode(result.getText()));
                }
            } catch (NotFoundException e) {
                // No code in the image: an empty list.
            }
            return Tasks.forResult(barcodes);
        }

        @Override
        public synchronized void close() {
            closed = true;
        }

        private static LuminanceSource luminance(InputImage image) {
            int width = image.getWidth();
            int height = image.getHeight();
            Bitmap bitmap = image.getBitmapInternal();
            if (bitmap != null) {
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                return new RGBLuminanceSource(width, height, pixels);
            }
            byte[] luma = new byte[width * height];
            Image mediaImage = image.getMediaImage();
            if (mediaImage != null) {
                Image.Plane plane = mediaImage.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                int rowStride = plane.getRowStride();
                int pixelStride = plane.getPixelStride();
                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        luma[row * width + column] = buffer.get(row * rowStride + column * pixelStride);
                    }
                }
            } else {
                ByteBuffer buffer = image.getByteBuffer().duplicate();
                buffer.rewind();
                buffer.get(luma);
            }
            return new PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false);
        }
    }
}
