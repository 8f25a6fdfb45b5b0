/*
 * A pill-shaped toggle drawn entirely in onDraw from thumbPosition, where 0 is off and 1 is on: a
 * gold track fades in over a grey one while a white knob slides from left to right. setChecked
 * animates that value through THUMB_POSITION when the view is attached and laid out, and sets it
 * directly otherwise; each change invalidates the view so the next draw reflects it.
 */
package com.dorrotia.controlapp.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Property;
import android.util.TypedValue;
import android.widget.CompoundButton;

import app.file.AppUtils;

import com.dorrotia.controlapp.R;

@SuppressWarnings({"FieldCanBeLocal", "RedundantSuppression", "SameParameterValue"})
public class SimpleSwitch extends CompoundButton {
    public Paint activePaint;
    public Paint inactivePaint;
    public Paint knobPaint;
    // Runs from 0 to 1 and drives both the gold/grey cross-fade and the knob position.
    public float thumbPosition;
    public ObjectAnimator thumbAnimator;

    public SimpleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        setClickable(true);

        activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activePaint.setColor(getContext().getColor(R.color.gold));

        inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        inactivePaint.setColor(Color.rgb(122, 122, 122));

        knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        knobPaint.setColor(Color.WHITE);
    }

    public static void applyThumbPosition(SimpleSwitch simpleSwitch, float thumbPosition) {
        simpleSwitch.setThumbPosition(thumbPosition);
    }

    private void setThumbPosition(float thumbPosition) {
        this.thumbPosition = thumbPosition;
        invalidate();
    }

    @Override
    public final void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // Ending the animator jumps the knob to its target, so instant state changes show no
        // slide.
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

        // When disabled, only a fully opaque grey pill is drawn, with no knob.
        if (!isEnabled()) {
            inactivePaint.setAlpha(255);
            float radius = height / 2f;
            canvas.drawRoundRect(0f, 0f, width, height, radius, radius,
                    inactivePaint);
        } else {
            // Gold is drawn first with an alpha taken from thumbPosition, then grey on top with
            // the remainder; at 1.0 the grey alpha is 0, so only gold shows.
            int alpha = (int) (thumbPosition * 255f);
            activePaint.setAlpha(alpha);
            float radius = height / 2f;
            canvas.drawRoundRect(0f, 0f, width, height, radius, radius,
                    activePaint);

            inactivePaint.setAlpha(255 - alpha);
            canvas.drawRoundRect(0f, 0f, width, height, radius, radius,
                    inactivePaint);

            float knobInset = TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, metrics);
            float knobRadius = radius - knobInset;
            float knobLeft = (knobRadius + knobInset);
            float knobRight = width - knobInset - knobRadius;
            // At 48x24dp and density 1, knobRadius is 11, knobLeft 12 and knobRight 36, so a fully
            // on switch puts the knob centre at 36.
            float drawX = knobLeft + (knobRight - knobLeft) * thumbPosition;
            canvas.drawCircle(drawX,
                    knobInset + knobRadius, knobRadius, knobPaint);

        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The default size is 48x24dp, overridden by an exact or tighter parent spec.
        setMeasuredDimension(resolveSize(AppUtils.dpToPx(metrics, 48), widthMeasureSpec),
                resolveSize(AppUtils.dpToPx(metrics, 24), heightMeasureSpec));
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        checked = isChecked();

        // Only an attached, laid-out view animates; otherwise a running animation is cancelled
        // before the position is set, so it cannot overwrite it.
        if (isAttachedToWindow() && isLaidOut()) {
            thumbAnimator = ObjectAnimator.ofFloat(this,
                    THUMB_POSITION, checked ? 1f : 0f);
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

    // Lets ObjectAnimator drive thumbPosition; both methods cast their first argument to the
    // switch, and set's second argument is the Float value.
    public static final Property THUMB_POSITION = new Property(Float.class, "thumbPosition") {
        @SuppressWarnings("unchecked")
        @Override
        public Object get(Object thumbPosition) {
            return ((SimpleSwitch) thumbPosition).thumbPosition;
        }

        @Override
        public void set(Object thumbPosition, Object simpleSwitch) {
            applyThumbPosition((SimpleSwitch) thumbPosition, (Float) simpleSwitch);
        }
    };
}
