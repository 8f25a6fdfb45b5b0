/*
 * Draws a horizontal slider with a rounded track, a gradient fill and a thin bar thumb, and lets
 * the user drag the thumb to pick an integer between a minimum and a maximum. valueToX maps a
 * value to a thumb center and updateValueFromTouch inverts that mapping, so drawing and dragging
 * agree. A drag starts only on ACTION_DOWN near the thumb. It records where the finger and thumb
 * were, then moves the thumb by the finger's offset from there. setValue clamps the result and
 * redraws only when it changes.
 */
package com.dorrotia.controlapp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dorrotia.controlapp.R;

/**
 * A slider for adjusting the hear-through level.
 */
public class HearThroughSlider extends View {

    public interface SliderChangeListener {
    }

    /**
     * These sizes are in dp and are converted to pixels with the display metrics each time they
     * are used.
     */
    private static final float thumbWidth = 22; // dp.

    private static final float trackHeight = 22; // dp.

    private static final float outerPadding = 10f; // dp.

    public Paint fillPaint;

    public Paint outlinePaint;

    public Paint thumbPaint;

    public int minimumValue;

    public int maximumValue;

    public int value;

    public boolean dragging;

    /**
     * dragStartX is the finger x at ACTION_DOWN, and dragStartThumbX is the thumb center x at that
     * moment. Every later position in the drag is measured from these two.
     */
    public float dragStartX;

    public float dragStartThumbX;

    public HearThroughSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styleSheet = getContext().obtainStyledAttributes(attrs, R.styleable.HearThroughSlider, 0, 0);

        // Styleable index 1 is the minimum (default 0), index 0 the maximum (default 10), and
        // index 2 the initial value (default the minimum). The value is not clamped here.
        minimumValue = styleSheet.getInteger(1, 0);
        maximumValue = styleSheet.getInteger(0, 10);
        value = styleSheet.getInteger(2, minimumValue);

        styleSheet.recycle();

        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics));
        outlinePaint.setStyle(Paint.Style.STROKE);

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(Color.rgb(255, 255, 255));
        thumbPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Updates the value from a touch event.
     *
     * @param e The event.
     */
    public final void updateValueFromTouch(MotionEvent e) {
        // Compute the slider position:
        final float touchX = e.getX();
        final float touchY = e.getY();

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final float touchDX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, metrics);
        final float touchDY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, metrics);

        float sliderX;
        // While the finger stays within 100 dp horizontally and 200 dp vertically of the view, the
        // thumb follows the finger's offset since the drag began. Once the finger leaves that
        // zone, the thumb goes back to where it started.
        if (new RectF(-touchDX, -touchDY, getWidth() + touchDX, getHeight() + touchDY).contains(touchX, touchY)) {
            sliderX = e.getX() - dragStartX + dragStartThumbX;
        } else {
            sliderX = dragStartThumbX;
        }

        // Compute the value:
        final float padX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, outerPadding, metrics);
        final float innerWidth = getWidth() - padX * 2;

        final float thumbWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HearThroughSlider.thumbWidth, metrics);

        final float trackLength = innerWidth - thumbWidth;

        // Inverts valueToX. With density 1, width 200, min 0 and max 10, padX is 10, the thumb is
        // 22 and the track length is 158, so each step is 15.8 px. sliderX 100 then gives (100 -
        // 21) / 15.8 = 5. The result is rounded, and setValue clamps it.
        final float newValue = (sliderX - padX - thumbWidth / 2f) / (trackLength / (float) (maximumValue - minimumValue)) + minimumValue;
        setValue(Math.round(newValue));
    }

    /**
     * Computes an appropriate X position for the slider's thumb view given the slider's current value.
     *
     * @param value The current slider value.
     * @return      The thumb position.
     */
    public final float valueToX(int value) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        final float padX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, outerPadding, metrics);
        final float innerWidth = getWidth() - padX * 2;

        final float thumbWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HearThroughSlider.thumbWidth, metrics);

        final float trackLength = innerWidth - thumbWidth;

        // Thumb centers run from padX + thumbWidth/2 at the minimum to width - padX - thumbWidth/2
        // at the maximum, so the thumb never overhangs the padded track. For example, value 5 of 0
        // to 10 at width 200 maps to 10 + 11 + 79 = 100.
        return padX + thumbWidth / 2 + (float) (value - minimumValue) * (trackLength / (float) (maximumValue - minimumValue));
    }

    public int getMaximumValue() {
        return maximumValue;
    }

    public int getMinimumValue() {
        return minimumValue;
    }

    public int getValue() {
        return value;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);

        final float trackHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HearThroughSlider.trackHeight, metrics);
        final float padX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, outerPadding, metrics);

        // This is the rectangle for the background track:
        RectF bgRectF = new RectF(padX, (getHeight() - trackHeight) / 2f, getWidth() - padX, (getHeight() + trackHeight) / 2f);
        // The track is trackHeight tall, centered vertically, with padX on each side. It is inset
        // by half the stroke so the outline is not clipped, and the radius shrinks by the same
        // amount so the ends stay semicircles.
        bgRectF.inset(strokeWidth / 2f, strokeWidth / 2f);
        float roundRadius = trackHeight / 2f - strokeWidth / 2f;

        // Track fill gradient:
        if (isEnabled()) {
            canvas.drawRoundRect(bgRectF, roundRadius, roundRadius, fillPaint);
        }

        // Outline is white while pressed, grey otherwise.
        int outlineColor = isEnabled() && isPressed() ? Color.rgb(255, 255, 255) : Color.rgb(151, 151, 151);
        outlinePaint.setColor(outlineColor);
        canvas.drawRoundRect(bgRectF, roundRadius, roundRadius, outlinePaint);

        // Thumb:
        if (isEnabled()) {
            // Primary thumb geometry:
            final float thumbWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HearThroughSlider.thumbWidth, metrics);
            final float barWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);

            final float centerX = valueToX(value);
            // The thumb is a bar 6 dp wide, centered on the value's x. It reaches half a bar width
            // beyond the thumb height above and below.
            RectF thumbBarRect = new RectF(
                    centerX - barWidth / 2,
                    (getHeight() - thumbWidth) / 2 - barWidth / 2,
                    centerX + barWidth / 2,
                    (getHeight() + thumbWidth) / 2 + barWidth / 2
            );
            canvas.drawRect(thumbBarRect, thumbPaint);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The fill gradient runs across the full width, from transparent to opaque in the same
        // color, so the track grows stronger toward the right.
        int[] trackColors = new int[] {Color.argb(0, 196, 140, 92), Color.argb(0xff, 196, 140, 92)};

        fillPaint.setShader(new LinearGradient(0, 0, w, 0, trackColors, null, Shader.TileMode.CLAMP));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        // Returning false while disabled lets the event go elsewhere. While enabled every event is
        // consumed, so the view keeps receiving the rest of the gesture.
        if (!isEnabled()) {
            return false;
        }

        switch (e.getAction()) {
            case MotionEvent.ACTION_CANCEL: {
                if (dragging) {
                    dragging = false;
                    setPressed(false);
                }
                break;
            }

            case MotionEvent.ACTION_DOWN: {
                // Did we touch inside the slider?
                final float touchX = e.getX();
                final float touchY = e.getY();

                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                final float touchSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);

                final float thumbNowX = valueToX(value);
                // Only a touch within 30 dp left or right of the current thumb starts a drag, at
                // any height. A touch elsewhere leaves the value unchanged.
                if (new RectF(thumbNowX - touchSize, 0, thumbNowX + touchSize, getHeight()).contains(touchX, touchY)) {
                    setPressed(true);
                    dragging = true;
                    dragStartX = e.getX();
                    dragStartThumbX = valueToX(value);
                    updateValueFromTouch(e);
                    if (getParent() != null) {
                        // Stops parents such as scroll containers from taking over the gesture
                        // mid-drag.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (dragging) {
                    updateValueFromTouch(e);
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (dragging) {
                    // Applies the final position on release before the pressed state is cleared.
                    updateValueFromTouch(e);
                    dragging = false;
                    setPressed(false);
                }
                break;
            }
        }

        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // While enabled, this synthetic ACTION_CANCEL reaches the cancel branch of onTouchEvent,
        // which ends any drag and clears the pressed state. While disabled, onTouchEvent returns
        // before its switch.
        onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
    }

    public void setMaximumValue(int value) {
        // The current value is not re-clamped here; it is clamped only on the next setValue.
        if (value != maximumValue) {
            maximumValue = value;
            invalidate();
        }
    }

    public void setMinimumValue(int value) {
        if (value != minimumValue) {
            minimumValue = value;
            invalidate();
        }
    }

    public void setOnChangeListener(SliderChangeListener listener) {
    
    }

    @Override
    public void setPressed(boolean pressed) {
        // Redraws only when the pressed state actually changes, because the outline color depends
        // on it.
        if (pressed != isPressed()) {
            invalidate();
        }
        super.setPressed(pressed);
    }

    public void setValue(int value) {
        // Clamps into [minimumValue, maximumValue] before comparing, so with a range of 0 to 10,
        // 12 is stored as 10 and -3 as 0. Nothing is redrawn when the clamped value equals the
        // current one.
        if (value < minimumValue) {
            value = minimumValue;
        } else if (value > maximumValue) {
            value = maximumValue;
        }
        if (value != this.value) {
            this.value = value;
            invalidate();
        }
    }

}
