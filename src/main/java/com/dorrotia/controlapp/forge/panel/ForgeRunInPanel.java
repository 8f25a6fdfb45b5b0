/*
 * Shows run-in progress as a percentage label above a thick horizontal bar. The panel forwards the
 * total and the current value to the nested RunInView, which draws a black rounded track and a
 * gold fill in proportion to value over fromValue. The percentage is computed only in setValue,
 * from the view's current total, so setFromValue must come before setValue for the label to match
 * the bar.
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
import android.widget.TextView;

import com.dorrotia.controlapp.R;

public class ForgeRunInPanel extends ForgePanelBase {
    public TextView valueText;
    public RunInView runInView;

    public ForgeRunInPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        valueText = findViewById(R.id.valueTextView);
        runInView = findViewById(R.id.runInView);
    }

    @Override
    public int getTitleKey() {
        return R.string.panel_title_run_in;
    }

    @Override
    public int getBodyLayout() {
        return R.layout.view_forge_run_in_panel;
    }

    public int getFromValue() {
        return runInView.getFromValue();
    }

    public int getValue() {
        return runInView.getValue();
    }

    public void setFromValue(int value) {
        runInView.setFromValue(value);
    }

    public void setValue(int value) {
        runInView.setValue(value);
        // The percentage is truncated toward zero, not rounded: value 37 of 120 is 30.83 and shows
        // "30%". A value equal to the total shows "100%".
        @SuppressLint("SetTextI18n") String str = (int)((float)value / (float)getFromValue() * 100) + "%";
        valueText.setText(str);
    }

    /**
     * Built like the countdown bar, but 19dp tall with a 6dp corner radius, so its ends have
     * rounded corners rather than semicircles.
     */
    public static class RunInView extends View {
        public Path backgroundPath;
        public Paint backgroundPaint;

        public Path progressPath;
        public Paint progressPaint;

        public int fromValue;
        public int value;

        public RunInView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            canvas.drawPath(backgroundPath, backgroundPaint);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float w = getWidth();
            float h = getHeight();

            float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 19, metrics);
            float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
            progressPath.reset();
            // The fill runs from the left edge to w * value / fromValue, worked out in float: a
            // width of 400, value 90 and fromValue 120 give 300 px. The fill shares the track's
            // height and centre, so it covers the track exactly as far as it reaches.
            progressPath.addRoundRect(0, (h - lineWidth) / 2, w * value / fromValue, (h + lineWidth) / 2, radius, radius, Path.Direction.CW);
            canvas.drawPath(progressPath, progressPaint);
        }

        @Override
        public final void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 19, metrics);
            float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);

            // The track is rebuilt for each size so it spans the full width and is centred on the
            // height.
            backgroundPath = new Path();
            backgroundPath.addRoundRect(0, (float)(h - lineWidth) / 2, w, (float)(h + lineWidth) / 2, radius, radius, Path.Direction.CW);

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
         * The setters only store the value and invalidate. The percentage label is set by the
         * panel, not by this view.
         */
        public void setFromValue(int fromValue) { this.fromValue = fromValue; invalidate(); }

        public void setValue(int value) { this.value = value; invalidate(); }
    }
}
