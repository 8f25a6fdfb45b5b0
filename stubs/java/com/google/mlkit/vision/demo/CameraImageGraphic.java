package com.google.mlkit.vision.demo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Stands in for the ML Kit quick-start sample's com.google.mlkit.vision.demo.CameraImageGraphic
 * (sample code that no registry serves): draws a camera frame over the whole overlay.
 */
public class CameraImageGraphic extends GraphicOverlay.Graphic {
    private final Bitmap bitmap;

    public CameraImageGraphic(GraphicOverlay overlay, Bitmap bitmap) {
        super(overlay);
        this.bitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, overlay.getWidth(), overlay.getHeight()), null);
    }
}
