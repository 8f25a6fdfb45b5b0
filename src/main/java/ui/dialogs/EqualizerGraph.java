/*
 * Draws parts of a seven-band equalizer graph onto an Android Canvas: labels centered on an x
 * position at a fixed scaled height, and a smooth curve through seven anchor points. The per-band
 * gain limits and preset gains are seven-element arrays, and scale multiplies every pixel size.
 * palette must be set before drawLabel is called, and anchorPoints and controlPoints must be
 * filled before buildCurve is called.
 */
package ui.dialogs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import curves.ControlPointPair;

import java.util.ArrayList;

// ==============================================
// GRAPHICS ENGINE
// ==============================================
public final class EqualizerGraph {

    // GRAPHICS PROPERTIES
    public enum ColorScheme {
        BLACK,
        WHITE
    }
    /**
     * Multiplies every pixel value used here; at a scale of 2, label text is 30 px tall and its
     * top sits at 398 px.
     */
    public float scale = 1f;
    public ColorScheme colorScheme = ColorScheme.BLACK;

    /**
     * Each of the seven bands ranges from -12 to 12, the same range as in maxGains.
     */
    public int[] minGains = new int[] { -12 * 1, -12 * 1, -12 * 1, -12 * 1, -12 * 1, -12 * 1, -12 * 1 };

    public int[] maxGains = new int[] { 12 * 1, 12 * 1, 12 * 1, 12 * 1, 12 * 1, 12 * 1, 12 * 1 };

    public int[] presetGains = new int[]{0,3,6,-1,-4,12,0};

    public float minValue;
    public float maxValue;

    public String leftLabel, centerLabel, rightLabel;

    public ArrayList<PointF> anchorPoints;
    public ArrayList<ControlPointPair> controlPoints;

    public ThemeColor palette;

    public final Context context;

    public EqualizerGraph(Context context) {
        this.context = context;
    }

    // ---------------------------- CONSTRUCT CANVAS ----------------------------------
    public final void drawLabel(Canvas canvas, float x, String text) {
        float y = 199 * scale;
        // A new Paint is built on every call, with its color taken from palette for the current
        // context.
        Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(palette.color(context));
        labelPaint.setTextSize(scale * 15);

        Paint.FontMetrics metrics = labelPaint.getFontMetrics();
        // Moving x left by half the text width centers the label on the given x.
        x -= labelPaint.measureText(text) / 2;
        // metrics.top is negative, so subtracting it moves the baseline down by the ascent. That
        // puts the top of the text, rather than its baseline, at 199*scale.
        y -= metrics.top;
        canvas.drawText(text, x, y, labelPaint);
    }

    public final Path buildCurve() {
        Path path = new Path();
        // Needs at least seven anchor points and six control point pairs. Segment i uses pair i-1
        // and ends at anchor i.
        for (int i = 0; i < 7; i++) {
            if (i == 0) {
                path.moveTo(anchorPoints.get(i).x, anchorPoints.get(i).y);
            } else {
                ControlPointPair pair = controlPoints.get(i - 1);
                // The first and last segments take the control point's x but the anchor's y.
                PointF control1 = pair.control1;
                float control1X = control1.x;
                if (i == 1)
                    control1 = anchorPoints.get(0);
                PointF control2 = pair.control2;
                float control2X = control2.x;
                if (i == 6)
                    control2 = anchorPoints.get(i);
                path.cubicTo(control1X, control1.y, control2X, control2.y, anchorPoints.get(i).x, anchorPoints.get(i).y);
            }
        }
        return path;
    }
}
