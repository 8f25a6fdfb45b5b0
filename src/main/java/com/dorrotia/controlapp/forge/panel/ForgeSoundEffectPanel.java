/*
 * Shows a noise-control setting as a mode label with an icon above a slider: a thin gradient track
 * with a round gold knob. The panel keeps the mode itself and forwards the value and the maximum
 * to the nested SliderView. SliderView holds them as nullable Integers and draws the knob only
 * when both are set. The mode starts as null, so the label and the icon stay empty until setMode
 * is called.
 */
package com.dorrotia.controlapp.forge.panel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrotia.controlapp.R;

public class ForgeSoundEffectPanel extends ForgePanelBase {
    /**
     * Each mode carries the string resource for the label. setMode also picks a different icon for
     * ACTIVE and for PASSIVE.
     */
    public enum NoiseControlMode {
        ACTIVE(R.string.active_noise_control),
        PASSIVE(R.string.passive_noise_control);

        public final int titleKey;

        NoiseControlMode(int titleKey) {
            this.titleKey = titleKey;
        }
    }

    public TextView modeText;
    public ImageView modeImage;
    public SliderView sliderView;

    public NoiseControlMode mode;

    public ForgeSoundEffectPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        modeText = findViewById(R.id.modeTextView);
        modeImage = findViewById(R.id.modeImageView);
        sliderView = findViewById(R.id.sliderView);
    }

    @Override
    public int getTitleKey() {
        return R.string.panel_title_sound_effect;
    }

    @Override
    public int getBodyLayout() {
        return R.layout.view_forge_sound_effect_panel;
    }

    public Integer getMaxValue() {
        return sliderView.getMaxValue();
    }

    public NoiseControlMode getMode() { return mode; }

    public Integer getValue() {
        return sliderView.getValue();
    }

    public void setMaxValue(Integer maxValue) {
        sliderView.setMaxValue(maxValue);
    }

    public void setMode(NoiseControlMode mode) {
        this.mode = mode;
        // A null mode clears both the text and the image, so the panel can show no mode at all. A
        // non-null mode sets both.
        if (mode == null) {
            modeText.setText(null);
            modeImage.setImageDrawable(null);
        } else {
            modeText.setText(getResources().getString(mode.titleKey));
            modeImage.setImageResource(mode == NoiseControlMode.ACTIVE ? R.drawable.ic_active_noise_control : R.drawable.ic_passive_noise_control_black);
        }
        // The gold colour is applied in both branches, so the label colour never depends on the
        // mode.
        modeText.setTextColor(getResources().getColor(R.color.gold, null));
    }

    public void setValue(Integer value) {
        sliderView.setValue(value);
    }

    public static class SliderView extends View {
        public Path backgroundPath;
        public Paint backgroundPaint;

        public Path progressPath;
        public Paint progressPaint;

        /**
         * These are Integers rather than ints so that "not set" can be null, which onDraw uses to
         * hide the knob.
         */
        public Integer value;
        public Integer maxValue;

        public SliderView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            canvas.drawPath(backgroundPath, backgroundPaint);

            // The track is drawn before this check, so with no value or maximum the slider shows
            // an empty track.
            if (value == null || maxValue == null) {
                return;
            }

            float w = getWidth();
            float h = getHeight();

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.5f, metrics);
            // w is a float, so the division is done in float: a width of 200, maxValue 10 and
            // value 4 put the knob centre at x 80. Value 0 centres it on the left edge, and a
            // value equal to the maximum centres it on the right edge.
            float center = w / maxValue * value;
            progressPath.reset();
            // The knob is a circle of radius 5.5dp, 11dp across, centred vertically on the track.
            progressPath.addOval(center - lineWidth, h / 2 - lineWidth, center + lineWidth, h / 2 + lineWidth, Path.Direction.CW);
            canvas.drawPath(progressPath, progressPaint);
        }

        @Override
        public final void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The track is 3dp tall, much thinner than the knob, and its corner radius is half
            // that height, so its ends are round.
            float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);

            backgroundPath = new Path();
            backgroundPath.addRoundRect(0, (float)(h - lineWidth) / 2, w, (float)(h + lineWidth) / 2, lineWidth / 2, lineWidth / 2, Path.Direction.CW);

            // The gradient runs horizontally across the full width, from white at the left through
            // two further colours. With null positions the three colours are spaced evenly, and
            // CLAMP holds the end colours beyond that range.
            Shader shader = new LinearGradient(0, 0, w, 0, new int [] { Color.rgb(255, 255, 255), Color.rgb(206, 159, 119), Color.rgb(196, 140, 92) }, null, Shader.TileMode.CLAMP);
            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setShader(shader);

            progressPath = new Path();

            progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            progressPaint.setStyle(Paint.Style.FILL);
            progressPaint.setColor(getResources().getColor(R.color.gold, null));
        }

        public Integer getMaxValue() { return maxValue; }

        public Integer getValue() { return value; }

        /**
         * The setters only store the value and invalidate. The next draw reads both fields, so
         * they can be set in either order.
         */
        public void setMaxValue(Integer maxValue) { this.maxValue = maxValue; invalidate(); }

        public void setValue(Integer value) { this.value = value; invalidate(); }
    }
}
