/*
 * A segmented selector in which each child of the inflated rootView is one segment, and a rounded
 * outline marks the active one at a fractional position, progress, where 1.5 means halfway between
 * segments 1 and 2. Taps pick a segment through the gesture listener, while drags on the marker
 * move progress directly and switch the selection as it crosses thresholds. Releasing or
 * cancelling animates progress back to selectedIndex through the PROGRESS property. When asked to
 * notify, selectIndex records the choice and also writes a surround mode command to the connected
 * device through the listener's activity.
 */
package com.dorrotia.controlapp.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Property;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import bluetooth.BudConnection;
import app.listeners2.DevicePrimaryListener;
import androidx.core.graphics.ColorUtils;
import app.file.AppUtils;

import com.dorrotia.controlapp.DevicePrimaryActivity;
import com.dorrotia.controlapp.R;

public class SurroundSwitch extends ConstraintLayout {
    public interface OnChangeListener {

    }

    /**
     * Float property used by ObjectAnimator; it goes through static bridges because getProgress
     * and setProgress are private.
     */
    public static final Property PROGRESS = new Property(Float.class, "progress") {
        @SuppressWarnings("unchecked")
        @Override
        public Object get(Object object) {
            return readProgress((SurroundSwitch) object);
        }

        @Override
        public void set(Object object, Object value) {
            applyProgress((SurroundSwitch) object, (Float) value);
        }
    };

    public static final int DEFAULT_STROKE_COLOR = Color.rgb(151, 151, 151);

    /**
     * Horizontal extent of the active marker, in this view's pixel coordinates.
     */
    public static final class Bounds {
        public final float left;
        public final float right;

        public Bounds(float left, float right) {
            this.left = left;
            this.right = right;
        }
    }

    /**
     * Segment views in child order, so array index i is the selectable index i.
     */
    public View[] segments;
    public Paint fillPaint;
    public Paint strokePaint;
    /**
     * Must stay between 0 and segments.length - 1, because getSegmentBounds indexes segments by
     * its whole part and by the segment after it.
     */
    public float progress;
    public ObjectAnimator progressAnimator;
    public int selectedIndex;
    public boolean dragging;
    /**
     * The marker centre when the finger went down; drag offsets are added to it rather than to the
     * raw touch point.
     */
    public float dragStartCenter;
    public GestureDetector gestureDetector;
    public OnChangeListener onChangeListener;

    public SurroundSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.view_surround_switch, this);
        // A ViewGroup skips onDraw unless this is cleared, and the outline and marker are drawn
        // there.
        setWillNotDraw(false);

        ViewGroup rootView = findViewById(R.id.rootView);
        segments = new View[rootView.getChildCount()];
        for (int i = 0; i < segments.length; i++) {
            segments[i] = rootView.getChildAt(i);
        }

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    private float getProgress() {
        return progress;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public static float readProgress(SurroundSwitch surroundSwitch) {
        return surroundSwitch.getProgress();
    }

    public static void applyProgress(SurroundSwitch surroundSwitch, float progress) {
        surroundSwitch.setProgress(progress);
    }


    private void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    public final void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (progressAnimator != null && progressAnimator.isStarted()) {
            progressAnimator.end();
            progressAnimator = null;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float inset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, metrics);
        // outline
        float width = getWidth();
        float height = getHeight();
        RectF rect = new RectF(0f, 0f, width, height);
        rect.inset(inset / 2f, inset / 2f);
        float radius = rect.height() / 2f;
        strokePaint.setStrokeWidth(inset);
        strokePaint.setColor(isPressed() ? Color.WHITE : DEFAULT_STROKE_COLOR);

        // draw background
        if (isEnabled()) {
            // The gold fill appears only when enabled; a disabled switch shows just the outline.
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
        }
        // draw outline
        canvas.drawRoundRect(rect, radius, radius, strokePaint);

        // draw active
        if (isEnabled()) {
            Bounds bounds = getSegmentBounds(progress);

            float activeInset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, metrics);
            height = getHeight();
            // The marker spans the interpolated segment bounds; the rect is inset so its 2dp
            // stroke clears the outer outline vertically.
            rect = new RectF(bounds.left, 0f, bounds.right, height);
            rect.inset(activeInset / 2f - 1f, inset + activeInset / 2f - 1f);
            radius = rect.height() / 2f;
            strokePaint.setStrokeWidth(activeInset);
            strokePaint.setColor(isPressed() ? Color.WHITE : DEFAULT_STROKE_COLOR);
            canvas.drawRoundRect(rect, radius, radius, strokePaint);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        int color = getResources().getColor(R.color.gold, null);
        int[] colors = new int[]{
                ColorUtils.setAlphaComponent(color, 0),
                ColorUtils.setAlphaComponent(color, 255),
        };

        // Gold fades from fully transparent at the left edge to opaque at the right, across the
        // new width.
        LinearGradient linearGradient = new LinearGradient(0f, 0f, w, 0f, colors, null, Shader.TileMode.CLAMP);
        fillPaint.setShader(linearGradient);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Cancel is handled before the enabled check, so drag state is always reset and the marker
        // settles on selectedIndex even when the switch is disabled.
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            gestureDetector = null;
            setPressed(false);
            dragging = false;
            animateToSelectedIndex();
            return true;
        }

        boolean handled = false;
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    float x = event.getX();
                    float y = event.getY();
                    Bounds bounds = getSegmentBounds(progress);
                    dragStartCenter = (bounds.left + bounds.right) / 2f;
                    // A drag only starts when the touch lands on the current marker and within the
                    // height of the first segment; a press anywhere else can still become a tap.
                    if (x >= bounds.left && x <= bounds.right && y >= 0f && y < segments[0].getHeight()) {
                        handled = true;
                    }
                    if (handled) {
                        dragging = true;
                        // Stops a settling animation so it does not fight the finger.
                        if (progressAnimator != null) {
                            progressAnimator.cancel();
                        }
                    }

                    setPressed(true);

                    gestureDetector = new GestureDetector(getContext(), gestureListener);
                    // A fresh detector is created for each gesture; its result replaces the
                    // hit-test flag, so the hit test only decides whether dragging begins.
                    handled = gestureDetector.onTouchEvent(event);
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                    if (gestureDetector != null) {
                        handled = gestureDetector.onTouchEvent(event);
                    }
                }
                break;

                case MotionEvent.ACTION_UP: {
                    if (gestureDetector != null) {
                        // The up event goes to the detector first so a tap can select a segment;
                        // afterwards progress animates to selectedIndex, which snaps a partial
                        // drag to a whole index.
                        handled = gestureDetector.onTouchEvent(event);
                    }
                    gestureDetector = null;
                    setPressed(false);
                    dragging = false;
                    animateToSelectedIndex();
                }
                break;
            }
        }
        return handled;
    }

    public final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            for (int i = 0; i < segments.length; i++) {
                View segment = segments[i];
                if (e.getX() >= segment.getLeft() && e.getX() <= segment.getLeft() + segment.getWidth() &&
                        e.getY() >= segment.getTop() && e.getY() <= segment.getTop() + segment.getHeight()) {
                    if (selectedIndex != i) {
                        selectIndex(i, true, true);
                    }
                    break;
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (dragging) {
                float targetProgress;
                // The marker centre follows the finger's total movement since the down event, not
                // the per-call distance.
                float dragX = dragStartCenter + e2.getX() - e1.getX();
                Bounds bounds = getSegmentBounds(0f);
                float center = (bounds.left + bounds.right) / 2f;
                // Maps dragX to a progress between neighbouring segment centres: with centres at
                // 20, 60 and 100, a dragX of 40 stops the loop at i = 1 with targetStartX 20,
                // giving 0 + (40 - 20) / (60 - 20) = 0.5; anything left of the first centre gives
                // 0, and anything past the last gives 2.
                if (dragX <= center) {
                    targetProgress = 0f;
                } else {
                    float targetStartX = center;
                    int i;
                    for (i = 1; i < segments.length; i++) {
                        bounds = getSegmentBounds(i);
                        center = (bounds.left + bounds.right) / 2f;
                        if (dragX <= center) {
                            break;
                        }
                        targetStartX = center;
                    }
                    if (i >= segments.length) {
                        targetProgress = segments.length - 1;
                    } else {
                        targetProgress = i - 1 + (dragX - targetStartX) / (center - targetStartX);
                    }
                }

                setProgress(targetProgress);

                // Hysteresis: the selection moves up to i once progress exceeds i - 0.4 and back
                // down to i - 1 once it falls below i - 0.6, so between 0.4 and 0.6 past a segment
                // it keeps its previous value; each change notifies but does not animate, which
                // leaves the dragged progress alone.
                for (int i = 1; i < segments.length; i++) {
                    if (selectedIndex == i - 1 && progress > i - 0.4) {
                        selectIndex(i, true, false);
                    } else if (selectedIndex == i && progress < i - 0.6) {
                        selectIndex(i - 1, true, false);
                    }
                }
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    /**
     * Interpolates the marker between segment floor(progress) and the next one by the fractional
     * part: with three segments and progress 1.25, left is segment 1's left plus 0.25 of the gap
     * to segment 2's left. At the last index, that segment's own bounds are used. The outer ends
     * of the first and last segments are pulled in by the 1dp stroke so the marker stays inside
     * the outline.
     */
    public final Bounds getSegmentBounds(float progress) {
        Resources resources = getResources();
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.getDisplayMetrics());
        if ((int) progress == segments.length - 1) {
            View segment = segments[(int) progress];
            return new Bounds(segment.getLeft(), segment.getRight() - strokeWidth);
        }

        float relativeProgress = progress - (int) progress;
        View segmentA = segments[(int) progress];
        View segmentB = segments[(int) progress + 1];

        float segmentALeft = segmentA.getLeft();
        if ((int) progress == 0) {
            segmentALeft += strokeWidth;
        }
        float segmentARight = segmentA.getRight();
        float segmentBLeft = segmentB.getLeft();
        float segmentBRight = segmentB.getRight();

        if ((int) progress == segments.length - 2) {
            segmentBRight -= strokeWidth;
        }

        float left = segmentALeft + relativeProgress * (segmentBLeft - segmentALeft);
        float right = segmentARight + relativeProgress * (segmentBRight - segmentARight);
        return new Bounds(left, right);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A synthetic cancel resets the pressed and drag state and settles the marker, whether the
        // switch was just enabled or disabled.
        onTouchEvent(MotionEvent.obtain(0l, 0l, MotionEvent.ACTION_CANCEL, 0f, 0f, 0));
    }

    @Override
    public void setPressed(boolean pressed) {
        // Redraws only on a real change, since the outline colour depends on the pressed state.
        if (pressed != isPressed()) {
            invalidate();
        }
        super.setPressed(pressed);
    }

    /**
     * Sets the selection from code without sending a device command; the marker animates or snaps
     * to it.
     */
    public void setSelectedIndex(int index) {
        selectIndex(index, false, true);
    }

    /**
     * notify sends the mode to the device; animate moves progress to the index, and is false
     * during a drag so the finger keeps control.
     */
    public final void selectIndex(int index, boolean notify, boolean animate) {
        selectedIndex = index;

        // onChangeListener must be a DevicePrimaryListener. Mode 0 means surround is off; any
        // other mode disables the equalizer controls. The device's type keeps the unswapped
        // index.
        if (notify && onChangeListener != null) {
            DevicePrimaryActivity activity = ((DevicePrimaryListener) onChangeListener).activity;
            BudConnection connection = activity.device;
            byte mode = (byte) index;
            connection.type = mode;
            // the command carries modes 1 and 2 swapped
            byte commandMode = mode;
            if (commandMode == 1) {
                commandMode = 2;
            } else if (commandMode == 2) {
                commandMode = 1;
            }
            connection.enqueueWrite(AppUtils.intsToBytes(129, 16, 1, commandMode));
            activity.updateSurroundMode();
        }

        // Without an attached, laid-out view no animation runs, and a pending one is cancelled so
        // it cannot overwrite the direct set.
        if (animate) {
            if (isAttachedToWindow() && isLaidOut()) {
                animateToSelectedIndex();
            } else {
                if (progressAnimator != null) {
                    progressAnimator.cancel();
                }
                setProgress(index);
            }
        }
    }

    public final void animateToSelectedIndex() {
        // Animates from the current progress to selectedIndex; auto-cancel stops any other
        // animator running on the same target and property.
        progressAnimator = ObjectAnimator.ofFloat(this, PROGRESS, selectedIndex);
        progressAnimator.setDuration(getResources().getInteger(R.integer.animationDuration));
        progressAnimator.setAutoCancel(true);
        progressAnimator.start();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.onChangeListener = listener;
    }
}
