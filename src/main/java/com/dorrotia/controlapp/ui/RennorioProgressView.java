/*
 * A circular progress dial for one earbud, drawn from paths and paints that are computed ahead of
 * time. It draws a background image, a gray track ring, a gold progress arc from the top, and gold
 * R and L badges. For a chosen ear it adds a fading gold half-disc on that ear's side, a dark
 * half-disc and a darkened badge on the other side, and a glow, ring and dot marker. All geometry
 * is rebuilt in onSizeChanged, which setEar and setProgress call again with the current size, so
 * onDraw only replays stored objects. Lengths are fractions of a fitted base size over 842 dp, so
 * the layout keeps its proportions at any view size.
 */
package com.dorrotia.controlapp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.dorrotia.controlapp.R;

import device.Ear;

public class RennorioProgressView extends View {

    /**
     * Null means no ear, so only the shared layers are drawn and every ear-specific path is empty.
     */
    public Ear ear = null;
    /**
     * Fraction of a full turn, kept in 0..1 by setProgress.
     */
    public float progress = 0;
    /**
     * The fitted base size divided by 842 dp in pixels; every length is then written as design dp
     * times scale.
     */
    public float scale;
    public PointF center;

    // Background
    public Bitmap background;
    public Path trackPath, progressPath, glowPath, ringPath, dotPath;
    public Paint trackPaint, progressPaint, glowPaint, ringPaint, dotPaint;
    public RectF bounds;

    // Arcs
    public Path gradientPath, shadowPath, earShadowPath;
    public Paint gradientPaint, shadowPaint, earShadowPaint;

    // Ear badge
    public Paint rightBadgePaint, leftBadgePaint, labelPaint;
    public Path rightBadgePath, leftBadgePath;
    public PointF rightLabelPos, leftLabelPos;

    public RennorioProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.drawBitmap(background, null, bounds, null);

        canvas.drawPath(trackPath, trackPaint);
        canvas.drawPath(progressPath, progressPaint);
        canvas.drawPath(gradientPath, gradientPaint);
        canvas.drawPath(shadowPath, shadowPaint);
        canvas.drawPath(rightBadgePath, rightBadgePaint);
        canvas.drawPath(leftBadgePath, leftBadgePaint);
        canvas.drawText("R", rightLabelPos.x, rightLabelPos.y, labelPaint);
        canvas.drawText("L", leftLabelPos.x, leftLabelPos.y, labelPaint);
        canvas.drawPath(earShadowPath, earShadowPaint);
        canvas.drawPath(glowPath, glowPaint);
        canvas.drawPath(ringPath, ringPaint);
        canvas.drawPath(dotPath, dotPaint);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // setEar and setProgress also route here, so calls made before layout only store their
        // value and leave the geometry to the first real size.
        if (w == 0 || h == 0) {
            return;
        }

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        center = new PointF((float) w / 2, (float) h / 2);

        final float ratio = 0.932304f;
        // The base size fits a design box whose height/width is the ratio: w=1000, h=1200 is
        // taller than the ratio, so base=1000; w=1000, h=800 is not, so base=800/0.932304≈858.1.
        final float base = (float) h / w > ratio ? w : (float) h / ratio;
        // Since later radii are dp*scale converted to pixels, density cancels out: a radius of 385
        // becomes base*385/842, about 392.3 px when base is 858.1.
        scale = base / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 842, metrics);

        // Background
        final float backgroundRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 385 * scale, metrics);

        // Background (drawable resource id)
        background = BitmapFactory.decodeResource(getResources(), 2131165448);
        // The bitmap is stretched into a square centred in the view whose side is twice the
        // background radius.
        bounds = new RectF(center.x - backgroundRadius,
                center.y - backgroundRadius,
                center.x + backgroundRadius,
                center.y + backgroundRadius);

        // Track path
        trackPath = new Path();
        // The track ring sits on the background's edge; its 15-unit stroke spans radii 377.5 to
        // 392.5, which the gradient and shadow arcs below line up with.
        float trackRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 385 * scale, metrics);
        trackPath.addCircle(center.x, center.y, trackRadius, Path.Direction.CW);
        int trackColor = Color.rgb(37, 37, 37);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15 * scale, metrics));
        trackPaint.setColor(trackColor);

        // Progress path
        progressPath = new Path();
        float progressRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 385 * scale, metrics);
        // Android angles start at 3 o'clock and run clockwise, so 270 is the top; progress 0.25
        // sweeps 90 degrees, from the top to 3 o'clock.
        progressPath.addArc(center.x - progressRadius, center.y - progressRadius,
                center.x + progressRadius, center.y + progressRadius,
                270, 360 * progress);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.BUTT);
        progressPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15 * scale, metrics));
        progressPaint.setColor(getResources().getColor(R.color.gold, null));

        float badgeRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60 * scale, metrics);
        // The badge centres sit 361 units left and right of the centre with radius 60, so they
        // reach out to 421 and cross the 385 track.
        float badgeOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 361 * scale, metrics);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.WHITE);
        // SP units include the user's font scale, and multiplying by scale keeps the letters in
        // proportion with the dial.
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 90.0f, metrics) * scale);
        labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // R
        rightBadgePath = new Path();
        rightBadgePath.addCircle(center.x + badgeOffset, center.y, badgeRadius, Path.Direction.CW);
        rightBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightBadgePaint.setStyle(Paint.Style.FILL);
        rightBadgePaint.setColor(getResources().getColor(R.color.gold, null));

        // --- R label position
        Paint.FontMetrics metricsR = labelPaint.getFontMetrics();
        float textWidthR = labelPaint.measureText("R");
        // Left edge of the text is half its width left of the badge centre, which centres it
        // horizontally.
        float textXR = center.x + badgeOffset - textWidthR / 2;
        // The font top is negative and its bottom positive, so this centres the glyph box
        // vertically: top -100 and bottom 30 put the baseline 35 px below the centre.
        float textYR = center.y - (metricsR.top + metricsR.bottom) / 2;
        rightLabelPos = new PointF(textXR, textYR);

        //L
        leftBadgePath = new Path();
        leftBadgePath.addCircle(center.x - badgeOffset, center.y, badgeRadius, Path.Direction.CW);
        leftBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        leftBadgePaint.setStyle(Paint.Style.FILL);
        leftBadgePaint.setColor(getResources().getColor(R.color.gold, null));

        // --- L label position
        Paint.FontMetrics metricsL = labelPaint.getFontMetrics();
        float textWidthL = labelPaint.measureText("L");
        float textXL = center.x - badgeOffset  - textWidthL / 2;
        float textYL = center.y -  (metricsL.top + metricsL.bottom) / 2;
        leftLabelPos = new PointF(textXL, textYL);

        // ear circle shadow
        earShadowPath = new Path();
        // The shadow goes on the other ear's badge: RIGHT darkens the left badge, and LEFT darkens
        // the right badge.
        if (ear == Ear.RIGHT) {
            earShadowPath.addCircle(center.x - badgeOffset, center.y, badgeRadius, Path.Direction.CW);
        } else if (ear == Ear.LEFT) {
            earShadowPath.addCircle(center.x + badgeOffset, center.y, badgeRadius, Path.Direction.CW);
        }
        earShadowPath.close();
        earShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        earShadowPaint.setColor(Color.BLACK);
        earShadowPaint.setAlpha(179);

        // For RIGHT, the gradient sweeps 270 to 90 through 0, which is the right half, and the
        // shadow covers the left half; LEFT mirrors this.
        if (ear == Ear.RIGHT) {
            buildGradientArc(270);
            buildShadowArc(90);
            buildEarIndicator();
        } else if (ear == Ear.LEFT) {
            buildGradientArc(90);
            buildShadowArc(270);
            buildEarIndicator();
        } else {
            // With no ear, every ear layer becomes an empty path, which also replaces the
            // earShadowPath built above, so onDraw draws nothing extra.
            gradientPath = new Path();
            gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowPath = new Path();
            shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            earShadowPath = new Path();
            earShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            glowPath = new Path();
            glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPath = new Path();
            ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dotPath = new Path();
            dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
    }

    public Ear getEar() {
        return ear;
    }

    public void setEar(Ear ear) {
        this.ear = ear;
        int width = getWidth(), height = getHeight();
        // Rebuilds all geometry at the current size, because the ear decides which arcs, shadow
        // and marker exist.
        onSizeChanged(width, height, width, height);
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // Clamped, so 1.3 becomes 1 and -0.2 becomes 0 before the arc is rebuilt.
        this.progress = Math.max(0, Math.min(1, progress));
        int width = getWidth(), height = getHeight();
        onSizeChanged(width, height, width, height);
        invalidate();
    }

    public final void buildGradientArc(float startAngle) {
        // --- GRADIENT ARC ---
        float gradiantRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 377.5f * scale, getResources().getDisplayMetrics());
        gradientPath = new Path();
        // Radius 377.5 reaches exactly the inner edge of the track stroke.
        gradientPath.addArc(center.x - gradiantRadius,
                center.y - gradiantRadius,
                center.x + gradiantRadius,
                center.y + gradiantRadius,
                startAngle, 180);

        // Closing joins the top and bottom ends along the vertical diameter, so with the paint's
        // default fill this is a solid half-disc.
        gradientPath.close(); // connect both ends to form half-circle shape fading from top
        int goldColor = getResources().getColor(R.color.gold, null);
        int transparentGold = Color.argb(0, Color.red(goldColor), Color.green(goldColor), Color.blue(goldColor));

        // The gradient runs from the view's top edge, not the disc's top, down to the disc's
        // bottom, fading from full gold to fully transparent gold.
        Shader gradientShader = new LinearGradient(
                0, 0,             // start at top
                0, center.y + gradiantRadius,  // end at bottom
                new int[]{goldColor, transparentGold},
                null,
                Shader.TileMode.CLAMP
        );
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint.setShader(gradientShader);
        // This alpha scales the whole shaded half-disc on top of the gradient's own fade.
        gradientPaint.setAlpha(130);
    }

    public final void buildShadowArc(float startAngle) {
        // Radius 392.5 matches the track stroke's outer edge, 385 + 15/2, so the shadow covers the
        // track on its side.
        float shadowRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 392.5f * scale, getResources().getDisplayMetrics());
        shadowPath = new Path();
        shadowPath.addArc(center.x - shadowRadius,
                center.y - shadowRadius,
                center.x + shadowRadius,
                center.y + shadowRadius,
                startAngle, 180);

        shadowPath.close();
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setAlpha(179);
    }

    public final void buildEarIndicator() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // ear circle highlight
        float offsetX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 168 * scale, metrics);
        float offsetY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -37 * scale, metrics);

        PointF ringCenter;
        final float ringOffsetX = ear == Ear.RIGHT ? offsetX : -offsetX;
        // The marker sits 168 units toward the chosen ear's side and 37 units above the centre;
        // this method only runs for LEFT or RIGHT, so the sign covers both cases.
        ringCenter = new PointF(center.x + ringOffsetX, center.y + offsetY);

        float glowRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 58.75f * scale, metrics);
        glowPath = new Path();
        glowPath.addCircle(ringCenter.x, ringCenter.y, glowRadius, Path.Direction.CW);
        glowPath.close();
        int circleGold = getResources().getColor(R.color.gold, null);
        int transparentCircleGold = Color.argb(0, Color.red(circleGold), Color.green(circleGold), Color.blue(circleGold));
        // The glow is full gold at the marker centre and fades to transparent at radius 58.75,
        // with the thin ring at 28.75 and the solid dot at 11.25 inside it.
        Shader glowShader = new RadialGradient(
                ringCenter.x, ringCenter.y, glowRadius,
                new int[]{circleGold, transparentCircleGold},
                null,
                Shader.TileMode.CLAMP
        );
        glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint.setShader(glowShader);
        glowPaint.setAlpha(204);

        // --- Gold Ring (stroke) ---
        float ringRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28.75f * scale, metrics);
        ringPath = new Path();
        ringPath.addCircle(ringCenter.x, ringCenter.y, ringRadius, Path.Direction.CW);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f * scale, metrics));
        ringPaint.setColor(getResources().getColor(R.color.gold, null));
        ringPaint.setAlpha(77);

        // --- Center Dot ---
        float dotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11.25f * scale, metrics);
        dotPath = new Path();
        dotPath.addCircle(ringCenter.x, ringCenter.y, dotRadius, Path.Direction.CW);

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(getResources().getColor(R.color.gold, null));
    }
}
