/*
 * Shows a countdown as an "m:ss" label above a thin horizontal progress bar, with play/pause and
 * reset buttons. The panel passes the total and the current value to its nested ProgressView,
 * which stores both and redraws the bar. The panel itself formats the label and swaps the play
 * icon. Clicks reach only the caller's listeners: nothing here changes the playing flag or the
 * value when a button is tapped, so the caller has to call setPlaying and setValue itself.
 */
package com.dorrotia.controlapp.forge.panel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrotia.controlapp.R;

public class ForgeCountdownPanel extends ForgePanelBase {
    public TextView valueText;
    public ImageView playImage;
    public ImageView resetImage;

    public boolean playing = false;
    public ProgressView progressView;

    /**
     * The body views are looked up only after super() returns, because the base constructor is
     * what inflates the body layout into this panel.
     */
    public ForgeCountdownPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        valueText = findViewById(R.id.valueTextView);
        playImage = findViewById(R.id.playImageView);
        resetImage = findViewById(R.id.resetImageView);
        progressView = findViewById(R.id.progressView);
    }

    @Override
    public int getTitleKey() {
        return R.string.panel_title_countdown;
    }

    @Override
    public int getBodyLayout() {
        return R.layout.view_forge_countdown_panel;
    }

    public int getFromValue() {
        return progressView.getFromValue();
    }

    public int getValue() {
        return progressView.getValue();
    }

    public boolean getPlaying() { return playing; }

    public void setFromValue(int value) {
        progressView.setFromValue(value);
    }

    /**
     * The label shows whole minutes, then seconds padded to two digits. For 125, s is 5, so sStr
     * is "05" and the minutes are 2, giving "2:05". For 59 it gives "0:59". Minutes are never
     * folded into hours, so 3600 shows "60:00".
     */
    public void setValue(int value) {
        progressView.setValue(value);
        int s = value % 60;
        String sStr = s < 10 ? "0" + s : s + "";
        @SuppressLint("SetTextI18n") String str = (value / 60) + ":" + sStr;
        valueText.setText(str);
    }

    /**
     * The pause icon shows while playing and the play icon otherwise. Only the flag and the icon
     * change here.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        playImage.setImageResource(this.playing ? R.drawable.ic_circle_pause : R.drawable.ic_circle_play);
    }

    public void setOnPlayClickListener(View.OnClickListener listener) {
        playImage.setOnClickListener(listener);
    }

    public void setOnResetClickListener(View.OnClickListener listener) {
        resetImage.setOnClickListener(listener);
    }

    /**
     * Draws a black pill-shaped track across the full width and a gold fill from the left edge.
     * The fill covers value / fromValue of the width. Both are 5dp tall and centred vertically.
     */
    public static class ProgressView extends View {
        public Path backgroundPath;
        public Paint backgroundPaint;

        public Path progressPath;
        public Paint progressPaint;

        public int fromValue;
        public int value;

        public ProgressView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            // backgroundPath, progressPath and both paints are created in onSizeChanged, so
            // drawing relies on the view having been given a size first.
            canvas.drawPath(backgroundPath, backgroundPaint);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float w = getWidth();
            float h = getHeight();

            float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
            progressPath.reset();
            // The right edge is worked out in float because w is a float: a width of 300, value 30
            // and fromValue 120 give an edge at 75 px. A corner radius of half the line width
            // makes both ends fully round.
            progressPath.addRoundRect(0, (h - lineWidth) / 2, w * value / fromValue, (h + lineWidth) / 2, lineWidth / 2, lineWidth / 2, Path.Direction.CW);
            canvas.drawPath(progressPath, progressPaint);
        }

        @Override
        public final void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);

            // The track path and the paints are rebuilt on every size change, because the track
            // spans the new width w and is centred on the new height h.
            backgroundPath = new Path();
            backgroundPath.addRoundRect(0, (float)(h - lineWidth) / 2, w, (float)(h + lineWidth) / 2, lineWidth / 2, lineWidth / 2, Path.Direction.CW);

            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(Color.BLACK);

            progressPath = new Path();

            progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            progressPaint.setStyle(Paint.Style.FILL);
            progressPaint.setColor(getResources().getColor(R.color.gold, null));
        }

        public int getFromValue() { return fromValue; }

        public int getValue() { return value; }

        /**
         * The setters only store the value and invalidate. onDraw recomputes the fill from both
         * fields on each draw, so the two fields can be set in either order.
         */
        public void setFromValue(int fromValue) { this.fromValue = fromValue; invalidate(); }

        public void setValue(int value) { this.value = value; invalidate(); }
    }
}
