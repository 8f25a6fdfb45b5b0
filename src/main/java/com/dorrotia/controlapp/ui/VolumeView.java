package com.dorrotia.controlapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dorrotia.controlapp.R;

/**
 * Level bar of the ambient-noise check (written for the build: NoiseActivity and DelayedAction name
 * com.dorrotia.controlapp.ui.VolumeView but the first commit holds no file of it). The volume is
 * in dB, kept within 0..MAXIMUM_VOLUME; from NOISE_VOLUME on the bar turns red.
 */
public class VolumeView extends View {
    public static final int MAXIMUM_VOLUME = 120;
    /** The level from which the hearing test screens show their noise alert. */
    public static final int NOISE_VOLUME = 60;

    public int volume;
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint levelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.rgb(37, 37, 37));
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(MAXIMUM_VOLUME, volume));
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        canvas.drawRect(0, 0, width, height, trackPaint);
        levelPaint.setColor(volume >= NOISE_VOLUME ? getResources().getColor(R.color.fire, null) : getResources().getColor(R.color.gold, null));
        canvas.drawRect(0, 0, width * volume / MAXIMUM_VOLUME, height, levelPaint);
    }
}
