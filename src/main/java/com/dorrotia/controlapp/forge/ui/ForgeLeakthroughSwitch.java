/*
 * Draws a two-state switch as a rounded track whose colour blends from grey to gold, a light
 * circular thumb that slides from left to right, and two icons centred on the thumb that
 * cross-fade. One float, thumbPosition, runs from 0 (off) to 1 (on) and drives all of it.
 * setChecked moves it through the THUMB_POSITION property, either with an ObjectAnimator or in one
 * step, and onDraw reads it. onMeasure asks for 140×70 dp, and onSizeChanged builds the track path
 * from the final size.
 */
package com.dorrotia.controlapp.forge.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Property;
import android.util.TypedValue;
import android.widget.CompoundButton;

import com.dorrotia.controlapp.R;

import app.file.AppUtils;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;

public class ForgeLeakthroughSwitch extends CompoundButton {

    /**
     * ObjectAnimator reads thumbPosition and writes it through setThumbPosition, whose invalidate
     * redraws the view on each animation frame.
     */
    public static final Property<ForgeLeakthroughSwitch, Float> THUMB_POSITION = new Property<ForgeLeakthroughSwitch, Float>(Float.class, "thumbPosition") {

        @Override
        public Float get(ForgeLeakthroughSwitch object) {
            return object.thumbPosition;
        }

        @Override
        public void set(ForgeLeakthroughSwitch object, Float value) {
            object.setThumbPosition(value);
        }

    };

    public Paint trackPaint;
    public Path trackPath;
    public int onColor;
    public int offColor;

    public Paint thumbPaint;
    public float thumbPosition;

    public Drawable onIcon;
    public Drawable offIcon;

    /**
     * The running animation is kept here so jumpDrawablesToCurrentState can end it and setChecked
     * can cancel it.
     */
    public ObjectAnimator animator;

    public ForgeLeakthroughSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        setClickable(true);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        onColor = getResources().getColor(R.color.gold, null);
        offColor = Color.rgb(0x97, 0x97, 0x97);

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(Color.rgb(0xd8, 0xd8, 0xd8));

        offIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_leakthrough_mode_gray, null);
        onIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_passive_noise_control_white, null);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        float trackPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics);
        float trackVerticalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, displayMetrics);

        // A corner radius of half the track's height gives fully round ends; for a 70 dp height
        // that is 35 − 13 = 22 dp on a 44 dp tall track.
        float trackRadius = h / 2f - trackVerticalPadding;
        trackPath = new Path();
        trackPath.addRoundRect(
                trackPadding, trackVerticalPadding,
                w - trackPadding, h - trackVerticalPadding,
                trackRadius, trackRadius, Path.Direction.CW);
    }

    public static void drawIcon(Canvas canvas, Drawable icon, int centerX, int centerY, float alpha) {
        // Half the intrinsic size on each side centres the icon on (centerX, centerY); alpha 0..1
        // is scaled to 0..255 and stays set on the drawable.
        int width = icon.getIntrinsicWidth() / 2;
        int height = icon.getIntrinsicHeight() / 2;
        int left = -width;
        int top = -height;
        int right = width;
        int bottom = height;

        icon.setAlpha((int) (alpha * 0xff));
        icon.setBounds(centerX + left, centerY + top, centerX + right, centerY + bottom);
        icon.draw(canvas);
    }

    private void setThumbPosition(float thumbPosition) {
        this.thumbPosition = thumbPosition;
        invalidate();
    }

    @Override
    public final void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // ObjectAnimator.end jumps to the final value, so the thumb snaps to its resting place
        // instead of finishing the slide.
        if (animator != null && animator.isStarted()) {
            animator.end();
            animator = null;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The blend ratio is thumbPosition: 0 gives offColor, 1 gives onColor, and 0.5 gives the
        // midpoint.
        int currentColor = ColorUtils.blendARGB(offColor, onColor, thumbPosition);
        trackPaint.setColor(currentColor);
        canvas.drawPath(trackPath, trackPaint);

        // The thumb is a circle as wide as the view is tall, and it travels width − height; on a
        // 140×70 dp view it moves 70 dp and ends flush with the right edge.
        float thumbWidth = getHeight();
        float thumbHorizontalPadding = getWidth() - thumbWidth;
        float currentThumbHorizontalMargin = thumbHorizontalPadding * thumbPosition;
        canvas.drawOval(
                currentThumbHorizontalMargin, 0,
                currentThumbHorizontalMargin + thumbWidth, thumbWidth,
                thumbPaint);
        // The icons share the thumb's centre, cut to whole pixels for setBounds.
        float offsetX = (int) (thumbWidth / 2f + currentThumbHorizontalMargin);
        float offsetY = (int) (thumbWidth / 2f);

        // The two alphas always add up to 1, so the off icon fades out exactly as the on icon
        // fades in.
        drawIcon(canvas, offIcon, (int) offsetX, (int) offsetY, 1 - thumbPosition);
        drawIcon(canvas, onIcon, (int) offsetX, (int) offsetY, thumbPosition);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int fullWidth = AppUtils.dpToPx(displayMetrics, 140);
        int fullHeight = AppUtils.dpToPx(displayMetrics, 70);

        // resolveSize keeps 140×70 dp unless the spec is exact or sets a smaller limit.
        int width = resolveSize(fullWidth, widthMeasureSpec);
        int height = resolveSize(fullHeight, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Reads the state back after super.setChecked has run, so the thumb follows whatever state
        // the view really holds.
        checked = isChecked();
        // It animates only once it is on screen and laid out; before that the thumb is set
        // straight to 0 or 1 and any old animation is cancelled.
        if (isAttachedToWindow() && isLaidOut()) {
            animator = ObjectAnimator.ofFloat(this, THUMB_POSITION, checked ? 1 : 0);
            animator.setDuration(getResources().getInteger(R.integer.animationDuration));
            // With auto-cancel, a newer animator on the same property cancels this one, so quick
            // toggles do not fight.
            animator.setAutoCancel(true);
            animator.start();
        } else {
            if (animator != null) {
                animator.cancel();
            }
            setThumbPosition(checked ? 1 : 0);
        }
    }

}
