/*
 * Draws a pill-shaped on/off switch whose whole look comes from one value, thumbPosition, which
 * runs from 0 (off) to 1 (on). setChecked either animates that value through the THUMB_POSITION
 * property or sets it directly, and each change invalidates the view. onDraw then cross-fades a
 * gradient track and bold "on" label against an outline and "off" label while sliding a white
 * knob, and onSizeChanged supplies the track gradient for each new width.
 */
package com.dorrotia.controlapp.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Property;
import android.util.TypedValue;
import android.widget.CompoundButton;

import app.file.AppUtils;

import com.dorrotia.controlapp.R;

@SuppressWarnings("FieldCanBeLocal")
public class SidetoneSwitch extends CompoundButton {

    public Paint trackPaint;
    public TextPaint onTextPaint;
    public Paint outlinePaint;
    public TextPaint offTextPaint;
    public Paint thumbPaint;
    /**
     * Ranges from 0 (off) to 1 (on); it sets both the cross-fade alpha and the knob's x position,
     * and is written only through setThumbPosition so that each change redraws.
     */
    public float thumbPosition;
    /**
     * The running animation, if any, kept so that a later instant change or a state jump can stop
     * it.
     */
    public ObjectAnimator thumbAnimator;

    public SidetoneSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        setClickable(true);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        onTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        onTextPaint.density = metrics.density;
        onTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        onTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, metrics));
        onTextPaint.setColor(Color.rgb(12, 12, 24));
        onTextPaint.setTextAlign(Paint.Align.LEFT);

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setColor(Color.rgb(151, 151, 151));
        outlinePaint.setStrokeWidth(TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, metrics));
        outlinePaint.setStyle(Paint.Style.STROKE);

        offTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        offTextPaint.density = getResources().getDisplayMetrics().density;
        offTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        offTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, metrics));
        offTextPaint.setColor(Color.rgb(255, 255, 255));
        offTextPaint.setTextAlign(Paint.Align.RIGHT);

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(Color.rgb(254, 254, 254));
        thumbPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Static bridge that lets THUMB_POSITION reach the private setter.
     */
    public static void applyThumbPosition(SidetoneSwitch sidetoneSwitch, float thumbPosition) {
        sidetoneSwitch.setThumbPosition(thumbPosition);
    }

    private void setThumbPosition(float thumbPosition) {
        this.thumbPosition = thumbPosition;
        invalidate();
    }

    /**
     * Strokes the pill border, inset by half the stroke width so the line stays inside the view;
     * for example a 2px stroke on a 48px-tall view gives an inset of 1 and a corner radius of 23,
     * which keeps the ends semicircular.
     */
    public final void drawOutline(DisplayMetrics metrics, Canvas canvas, float width, float height, int alpha) {
        outlinePaint.setAlpha(alpha);
        float strokeWidth = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, metrics);
        float outlineInset = strokeWidth / 2f;
        float outlineRadius = height / 2f - outlineInset;
        canvas.drawRoundRect(outlineInset, outlineInset, width - outlineInset, height - outlineInset,
                outlineRadius, outlineRadius, outlinePaint);
    }

    /**
     * Ending the animator snaps thumbPosition to its target, so a restored or instantly changed
     * state shows no slide; the reference is then dropped.
     */
    @Override
    public final void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (thumbAnimator != null && thumbAnimator.isStarted()) {
            thumbAnimator.end();
            thumbAnimator = null;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // A disabled switch shows only the full-strength outline, with no track, labels or knob.
        if (!isEnabled()) {
            drawOutline(metrics, canvas, width, height, 255);
        } else {
            // Cross-fade weight: a thumbPosition of 0.5 gives alpha 127, so the track and "on"
            // label draw at 127 while the outline and "off" label use 128.
            int alpha = (int) (thumbPosition * 255f);
            trackPaint.setAlpha(alpha);
            float radius = height / 2f;
            canvas.drawRoundRect(0f, 0f, width, height, radius, radius, trackPaint);

            onTextPaint.setAlpha(alpha);
            Paint.FontMetrics metricsFont = onTextPaint.getFontMetrics();
            canvas.drawText("on",
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, metrics),
                    (height - metricsFont.bottom - metricsFont.ascent) / 2f, onTextPaint);

            drawOutline(metrics, canvas, width, height, 255 - alpha);

            offTextPaint.setAlpha(255 - alpha);
            metricsFont = offTextPaint.getFontMetrics();
            // The "off" label is right-aligned, so its x is its right end, 10dp in from the edge.
            canvas.drawText("off",
                    width - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics),
                    (height - metricsFont.bottom - metricsFont.top) / 2f, offTextPaint);

            float knobInset = TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, metrics);
            float knobRadius = radius - knobInset;
            float knobLeft = knobRadius + knobInset;
            float knobRight = width - knobInset - knobRadius;
            // The knob centre moves linearly between the two end positions; at 54x24dp and density
            // 1, radius is 12, knobRadius 11, knobLeft 12 and knobRight 42, so a thumbPosition of
            // 0.5 puts it at 27.
            float targetX = knobLeft + thumbPosition * (knobRight - knobLeft);
            canvas.drawCircle(targetX,
                    knobInset + knobRadius, knobRadius, thumbPaint);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Asks for 54x24dp by default; resolveSize lets an exact or smaller parent constraint win.
        setMeasuredDimension(resolveSize(AppUtils.dpToPx(metrics, 54), widthMeasureSpec),
                resolveSize(AppUtils.dpToPx(metrics, 24), heightMeasureSpec));
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        int colorStops[] = new int[]{
                Color.rgb(196, 140, 92),
                Color.rgb(150, 108, 75),
                Color.rgb(12, 12, 24),
        };

        float colorPositions[] = new float[]{
                0f,
                .47f,
                1f,
        };

        // The gradient runs left to right across exactly the new width, with the middle stop at
        // 47%, so it has to be rebuilt whenever the width changes.
        LinearGradient linearGradient = new LinearGradient(0f, 0f, w, 0f, colorStops, colorPositions,
                Shader.TileMode.CLAMP);
        trackPaint.setShader(linearGradient);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        checked = isChecked();

        // Animating needs an attached, laid-out view; otherwise any running animator is cancelled
        // so it cannot overwrite the value set directly below.
        if (isAttachedToWindow() && isLaidOut()) {
            thumbAnimator = ObjectAnimator.ofFloat(this, THUMB_POSITION, checked ? 1f : 0f);
            thumbAnimator.setDuration(getResources().getInteger(R.integer.animationDuration));
            thumbAnimator.setAutoCancel(true);
            thumbAnimator.start();
        } else {
            if (thumbAnimator != null) {
                thumbAnimator.cancel();
            }

            setThumbPosition(checked ? 1f : 0f);
        }
    }

    /**
     * The float property the animator drives; get and set cast their first argument to the switch,
     * and set casts its second argument to the Float position.
     */
    public static final Property THUMB_POSITION = new Property(Float.class, "thumbPosition") {
        @SuppressWarnings("unchecked")
        @Override
        public Object get(Object thumbPosition) {
            return ((SidetoneSwitch) thumbPosition).thumbPosition;
        }

        @Override
        public void set(Object thumbPosition, Object sidetoneSwitch) {
            applyThumbPosition((SidetoneSwitch) thumbPosition, (Float) sidetoneSwitch);
        }
    };
}
