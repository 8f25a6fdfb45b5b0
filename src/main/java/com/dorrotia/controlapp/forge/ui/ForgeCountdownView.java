/*
 * Draws a circular countdown dial: a shaded ring, a gradient arc covering value/fromValue of a
 * full turn from the top, a white dot at the arc's end, and value as minutes:seconds in the
 * middle. onSizeChanged builds every path, paint and position, scaled against a 352 dp reference
 * square, so it must run before onDraw reads those fields. onDraw rebuilds only the arc and dot
 * paths, and the setters just store a number and call invalidate to trigger that redraw.
 */
package com.dorrotia.controlapp.forge.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.dorrotia.controlapp.R;

public class ForgeCountdownView extends View {

    /**
     * All paths and paints are created in onSizeChanged; onDraw resets progressPath and thumbPath
     * and refills them on every frame.
     */
    public Path trackPath;
    public Paint trackPaint;
    public Path progressPath;
    public Paint progressPaint;
    public Path thumbPath;
    public Paint thumbPaint;
    public Paint textPaint;

    public PointF textPosition;
    public PointF center;
    public float radius;
    public float thumbRadius;

    /**
     * The text reads value as a count of seconds, and value/fromValue sets the arc's share of the
     * circle.
     */
    public int fromValue;
    public int value;

    public ForgeCountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getFromValue() {
        return fromValue;
    }

    public void setFromValue(int fromValue) {
        this.fromValue = fromValue;
        invalidate();
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Track
        canvas.drawPath(trackPath, trackPaint);

        // Progress
        progressPath.reset();
        // Android angles run clockwise from three o'clock, so 270 is the top; value 30 of
        // fromValue 120 sweeps 90 degrees and ends at three o'clock.
        progressPath.addArc(
                center.x - radius,
                center.y - radius,
                center.x + radius,
                center.y + radius, 270, value * 360f / fromValue);
        canvas.drawPath(progressPath, progressPaint);

        // Thumb
        float thumbAngle = (float) (Math.PI * 2 * value / fromValue + Math.PI * 3 / 2);
        // thumbAngle is the arc's end in radians, with 3π/2 as the top; for 30 of 120 it is 2π, so
        // cos 1 and sin 0 put the dot at (center.x + radius, center.y).
        float thumbX = (float) (center.x + radius * Math.cos(thumbAngle));
        float thumbY = (float) (center.y + radius * Math.sin(thumbAngle));
        thumbPath.reset();
        thumbPath.addCircle(thumbX, thumbY, thumbRadius, Path.Direction.CW);
        canvas.drawPath(thumbPath, thumbPaint);

        // Text
        int seconds = value % 60;
        // Seconds are padded to two digits, so 125 shows as "2:05".
        String strSeconds = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
        // Minutes come from integer division and never roll over into hours, so 3725 shows as
        // "62:05".
        canvas.drawText(value / 60 + ":" + strSeconds, textPosition.x, textPosition.y, textPaint);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        center = new PointF(w / 2f, h / 2f);
        // size is the shorter side: width when the view is taller than wide, otherwise height.
        float size = h / (float) w > 1 ? w : h;
        // scale is size over 352 dp in pixels, so the dp values below are fractions of size;
        // trackWidth is size·30/352, which gives 60 px for a 704 px side.
        float scale = size / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 352, displayMetrics);

        // Track
        float trackWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scale * 30, displayMetrics);
        trackPath = new Path();
        // The ring's radius (size − trackWidth)/2 puts the outer edge of the stroke on the shorter
        // side.
        trackPath.addCircle(center.x, center.y, (size - trackWidth) / 2, Path.Direction.CW);

        int trackColors[] = new int[] { Color.rgb(0x44, 0x44, 0x44), Color.BLACK };

        Shader trackShader = new SweepGradient (center.x, center.y, trackColors, null);

        Matrix matrix = new Matrix();
        // A SweepGradient starts at three o'clock; rotating it −90 degrees moves the grey-to-black
        // seam to the top, where the arc starts.
        matrix.setRotate(-90, center.x, center.y);
        trackShader.setLocalMatrix(matrix);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.BUTT);
        trackPaint.setStrokeWidth(trackWidth);
        // An alpha of 0xb2 (178 of 255) is kept with the shader and dims the ring.
        trackPaint.setAlpha(0xb2);
        trackPaint.setShader(trackShader);

        // Progress
        float progressWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scale * 6, displayMetrics);
        // At 150/352 of size, the arc's circle lies inside the ring's stroke, which runs from
        // 146/352 to 176/352.
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scale * (150), displayMetrics);
        progressPath = new Path();

        int[] progressColors = new int[] {
                getResources().getColor(R.color.gold, null),
                Color.WHITE
        };
        // Offsetting r/√2 on each axis puts the gradient's ends on the circle at 45 degrees, with
        // gold at top right and white at bottom left.
        float deltaRadius = radius / (float) Math.sqrt(2);

        Shader progressShader = new LinearGradient (
                center.x + deltaRadius, center.y - deltaRadius,
                center.x - deltaRadius, center.y + deltaRadius,
                progressColors, null, Shader.TileMode.CLAMP);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.BUTT);
        progressPaint.setStrokeWidth(progressWidth);
        progressPaint.setShader(progressShader);

        // Thumb
        thumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scale * (15 / 2f), displayMetrics);
        thumbPath = new Path();
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(Color.WHITE);

        // Text
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 80 * scale, displayMetrics);
        // thumbRadius above is 7.5/352 of size, and the text size is 80/352 of size, scaled as sp.
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(getResources().getColor(R.color.gold, null));
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create (Typeface.DEFAULT, Typeface.NORMAL));

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // top is negative and bottom positive, so this shift puts the middle of the glyph box on
        // center.y.
        float dy = -(fontMetrics.bottom + fontMetrics.top) / 2f;
        textPosition = new PointF(center.x, center.y + dy);
    }

}
