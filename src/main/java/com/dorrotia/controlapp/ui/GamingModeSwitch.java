/*
 * Implements a two-position pill switch between a music mode and a gaming mode. One progress value
 * from 0 to 1 drives the sliding thumb and the mode icon. A tint drives the outline and thumb
 * fill, and through the tint listener also the equalizer's tint; two more tints color the mode
 * titles. applyChecked records the new state, can write the mode to the connected device, and then
 * moves all four values to their targets. It animates them through the Property objects when the
 * view is attached and laid out, and sets them at once otherwise. Disabling overrides the colors
 * and parks the thumb midway.
 */
package com.dorrotia.controlapp.ui;

import app.listeners.ClickDispatcher;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Property;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import bluetooth.BudConnection;

import com.dorrotia.controlapp.R;

import handlers.ViewClickListener;
import app.file.AppUtils;
import app.listeners2.DevicePrimaryDialogListener;
import app.listeners2.DevicePrimaryListener;
import ui.dialogs.GamingModeLayoutListener;

public class GamingModeSwitch extends LinearLayoutCompat {

    /**
     * Declares no methods. applyChecked casts the registered listener to DevicePrimaryListener to
     * reach the device connection.
     */
    public interface OnCheckListener {
    }

    /**
     * Declares no methods. setTint casts the registered listener to DevicePrimaryDialogListener to
     * reach the equalizer.
     */
    public interface OnTintChangeListener {
    }

    /**
     * Lets ObjectAnimator animate progress through getProgress and setProgress, so every animation
     * frame also updates the icon and redraws.
     */
    public static final Property<GamingModeSwitch, Float> PROGRESS = new Property<GamingModeSwitch, Float>(Float.class, "progress") {
        @Override
        public Float get(GamingModeSwitch view) {
            return view.getProgress();
        }

        @Override
        public void set(GamingModeSwitch view, Float value) {
            view.setProgress(value);
        }
    };

    /**
     * Animated with ofArgb, which interpolates the packed color channels. Each set updates both
     * paints and forwards the tint to the equalizer.
     */
    public static final Property<GamingModeSwitch, Integer> TINT = new Property<GamingModeSwitch, Integer>(Integer.class, "tint") {
        @Override
        public Integer get(GamingModeSwitch view) {
            return view.getTint();
        }

        @Override
        public void set(GamingModeSwitch view, Integer value) {
            view.setTint(value);
        }
    };

    public static final Property<GamingModeSwitch, Integer> MUSIC_TITLE_TINT = new Property<GamingModeSwitch, Integer>(Integer.class, "musicTitleTint") {
        @Override
        public Integer get(GamingModeSwitch view) {
            return view.getMusicTitleTint();
        }

        @Override
        public void set(GamingModeSwitch view, Integer value) {
            view.setMusicTitleTint(value);
        }
    };

    public static final Property<GamingModeSwitch, Integer> GAMING_TITLE_TINT = new Property<GamingModeSwitch, Integer>(Integer.class, "gamingTitleTint") {
        @Override
        public Integer get(GamingModeSwitch view) {
            return view.getGamingTitleTint();
        }

        @Override
        public void set(GamingModeSwitch view, Integer value) {
            view.setGamingTitleTint(value);
        }
    };

    public boolean checked;

    public OnCheckListener checkListener;

    public OnTintChangeListener tintListener;

    public ImageView iconView;

    public TextView musicTitleView;

    public TextView gamingTitleView;

    public Paint fillPaint;

    public Paint strokePaint;

    public ObjectAnimator progressAnimator;

    public ObjectAnimator tintAnimator;

    public ObjectAnimator musicTitleTintAnimator;

    public ObjectAnimator gamingTitleTintAnimator;

    public float progress;

    public int tint;

    public int musicTitleTint;

    public int gamingTitleTint;

    public GamingModeSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(getContext(), R.layout.view_gaming_mode_switch, this);
        setWillNotDraw(false);

        musicTitleView = findViewById(R.id.musicModeTitleTextView);
        // Each title receives a click dispatcher built with a fixed code and this switch.
        musicTitleView.setOnClickListener(new ClickDispatcher(20, this));
    
        gamingTitleView = findViewById(R.id.gamingModeTitleTextView);
        gamingTitleView.setOnClickListener(new ViewClickListener(25, this));
    
        // Registers a global layout listener that is given this switch.
        getViewTreeObserver().addOnGlobalLayoutListener(
            new GamingModeLayoutListener(this)
        );

        iconView = findViewById(R.id.iconImageView);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics));

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        // Sets each value once directly, so the paints, icon and title colors start in a defined
        // state before any animation runs.
        setProgress(0);
        setTint(Color.WHITE);
        setMusicTitleTint(Color.BLACK);
        setGamingTitleTint(Color.WHITE);
    }

    /**
     * The getChecked* helpers return the value each animated property should end on for the
     * current checked state.
     */
    private int getCheckedGamingTitleTint() {
        return checked ? Color.BLACK : Color.WHITE;
    }

    private int getCheckedMusicTitleTint() {
        return checked ? getResources().getColor(R.color.fire, null) : Color.BLACK;
    }

    private float getCheckedProgress() {
        return checked ? 1F : 0F;
    }

    private int getCheckedTint() {
        return checked ? getResources().getColor(R.color.fire, null) : Color.WHITE;
    }

    public int getGamingTitleTint() {
        return gamingTitleTint;
    }

    public int getMusicTitleTint() {
        return musicTitleTint;
    }

    public float getProgress() {
        return progress;
    }

    public int getTint() {
        return tint;
    }

    /**
     * Cancelling leaves each property at whatever intermediate value it had reached.
     */
    public final void cancelAnimations() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        if (tintAnimator != null) {
            tintAnimator.cancel();
        }
        if (musicTitleTintAnimator != null) {
            musicTitleTintAnimator.cancel();
        }
        if (gamingTitleTintAnimator != null) {
            gamingTitleTintAnimator.cancel();
        }
    }

    @Override
    public final void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();

        // end() jumps a running animation to its final value, so state changes skip their
        // transition. The references are dropped afterwards.
        if (progressAnimator != null && progressAnimator.isStarted()) {
            progressAnimator.end();
            progressAnimator = null;
        }
        if (tintAnimator != null && tintAnimator.isStarted()) {
            tintAnimator.end();
            tintAnimator = null;
        }
        if (musicTitleTintAnimator != null && musicTitleTintAnimator.isStarted()) {
            musicTitleTintAnimator.end();
            musicTitleTintAnimator = null;
        }
        if (gamingTitleTintAnimator != null && gamingTitleTintAnimator.isStarted()) {
            gamingTitleTintAnimator.end();
            gamingTitleTintAnimator = null;
        }
    }

    /**
     * setChecked passes notify as false, so only a caller that passes true writes the mode to the
     * device.
     */
    public final void applyChecked(boolean checked, boolean notify) {
        this.checked = checked;

        if (notify) {
            final OnCheckListener listener = checkListener;
            if (listener != null) {
                // Switch the connected device's mode:
                final BudConnection connection = ((DevicePrimaryListener) listener).activity.device;
                connection.mode = checked;
                // The last of the four values is 1 when checked (gaming) and 0 otherwise.
                connection.enqueueWrite(AppUtils.intsToBytes(128, 128, 1, checked ? 1 : 0));
            }
        }

        // Animating needs a window and a finished layout. Before that, the target values are
        // applied directly.
        if (isAttachedToWindow() && isLaidOut()) {
            final int duration = getResources().getInteger(R.integer.animationDuration);

            progressAnimator = ObjectAnimator.ofFloat(this, PROGRESS, getCheckedProgress());
            progressAnimator.setDuration(duration);
            // With auto-cancel, starting this animator stops any running animator on the same
            // target and property. A quick second toggle therefore replaces the earlier transition
            // instead of competing with it.
            progressAnimator.setAutoCancel(true);
            progressAnimator.start();

            tintAnimator = ObjectAnimator.ofArgb(this, TINT, getCheckedTint());
            tintAnimator.setDuration(duration);
            tintAnimator.setAutoCancel(true);
            tintAnimator.start();

            musicTitleTintAnimator = ObjectAnimator.ofArgb(this, MUSIC_TITLE_TINT, getCheckedMusicTitleTint());
            musicTitleTintAnimator.setDuration(duration);
            musicTitleTintAnimator.setAutoCancel(true);
            musicTitleTintAnimator.start();

            gamingTitleTintAnimator = ObjectAnimator.ofArgb(this, GAMING_TITLE_TINT, getCheckedGamingTitleTint());
            gamingTitleTintAnimator.setDuration(duration);
            gamingTitleTintAnimator.setAutoCancel(true);
            gamingTitleTintAnimator.start();
        } else {
            // Running animations are cancelled first so they cannot overwrite the values set next.
            cancelAnimations();
            setProgress(getCheckedProgress());
            setTint(getCheckedTint());
            setMusicTitleTint(getCheckedMusicTitleTint());
            setGamingTitleTint(getCheckedGamingTitleTint());
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);

        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        // Insetting by half the stroke width keeps the outline stroke from being clipped at the
        // view edges.
        rect.inset(strokeWidth / 2, strokeWidth / 2);

        final float radius = rect.height() / 2;
        canvas.drawRoundRect(rect, radius, radius, strokePaint);

        if (isEnabled()) {
            final float startX = musicTitleView.getLeft();
            final float startThumbX = iconView.getLeft();
            final float endThumbX = iconView.getRight();
            final float endX = gamingTitleView.getRight();
            // Both thumb edges move linearly with progress. At 0 the thumb spans from the music
            // title's left to the icon's right, and at 1 from the icon's left to the gaming
            // title's right. With startX 0, startThumbX 100, endThumbX 140, endX 240 and progress
            // 0.5, it spans 50 to 190.
            final float progressThumbRight = (endX - endThumbX) * progress + endThumbX;
            final float progressThumbLeft = (startThumbX - startX) * progress + startX;

            canvas.drawRoundRect(
                progressThumbLeft, 
                0, 
                progressThumbRight, 
                getHeight(), 
                (float) getHeight() / 2, 
                (float) getHeight() /2, 
                fillPaint
            );
        }
    }

    /**
     * Sets the state without notifying, so no device write happens.
     */
    public void setChecked(boolean checked) {
        applyChecked(checked, false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        musicTitleView.setEnabled(enabled);
        gamingTitleView.setEnabled(enabled);

        cancelAnimations();

        // Enabling restores the values for the current checked state, without animation.
        if (isEnabled()) {
            setTint(getCheckedTint());
            setMusicTitleTint(getCheckedMusicTitleTint());
            setGamingTitleTint(getCheckedGamingTitleTint());
            setProgress(getCheckedProgress());
        } else {
            // While disabled everything is white and progress is 0.5. The thumb rests midway and
            // the icon alpha works out to 0.
            setTint(Color.WHITE);
            setMusicTitleTint(Color.WHITE);
            setGamingTitleTint(Color.WHITE);
            setProgress(0.5f);
        }
    }

    public void setGamingTitleTint(int tint) {
        gamingTitleTint = tint;
        gamingTitleView.setTextColor(tint);
    }

    public void setMusicTitleTint(int tint) {
        musicTitleTint = tint;
        musicTitleView.setTextColor(tint);
    }

    public void setOnCheckListener(OnCheckListener listener) {
        checkListener = listener;
    }

    public void setOnTintChangeListener(OnTintChangeListener listener) {
        tintListener = listener;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // Below 0.5 the music icon fades from alpha 153 at progress 0 toward 0 at 0.5. From 0.5
        // upward the gaming icon rises from 0 to 127 at progress 1.
        if (progress < 0.5) {
            iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_music_mode));
            iconView.setImageAlpha((int) ((1F - (progress * 2F)) * 0xff * 0.6));
        } else {
            iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_gaming_mode));
            iconView.setImageAlpha((int) (((progress * 2F) - 1F) * 0xff * 0.5));
        }
        invalidate();
    }

    public void setTint(int tint) {
        this.tint = tint;

        strokePaint.setColor(tint);
        
        fillPaint.setColor(tint);

        // The tint listener must be a DevicePrimaryDialogListener. The new tint is forwarded to
        // its activity's equalizer so that both views share one color.
        if (tintListener != null) {
            ((DevicePrimaryDialogListener) tintListener).activity.equalizerView.setModeTint(tint);
        }

        invalidate();
    }

}
