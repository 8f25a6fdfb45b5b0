/*
 * Draws a progress card: a dark rounded background, a black track, and a gold bar that fills
 * value/fromValue of the track. Elapsed and total times sit under the bar at left and right, with
 * a percentage at the top right. onMeasure fixes the height and takes the width from the parent.
 * onSizeChanged builds the static paths, paints and text positions, onDraw rebuilds only the bar's
 * path, and the setters store a value and call invalidate.
 */
package com.dorrotia.controlapp.forge.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import app.file.AppUtils;

import com.dorrotia.controlapp.R;

public class ForgeRunInProgressView extends View {

    public Path backgroundPath;
    public Paint backgroundPaint;

    public Path barTrackPath;
    public Paint barTrackPaint;

    public Path barPath;
    public Paint barPaint;

    public Paint fromTextPaint;
    public PointF fromTextPosition;
    public Paint valueTextPaint;
    public PointF valueTextPosition;
    public Paint percentTextPaint;
    public PointF percentTextPosition;

    public int fromValue;
    public int value;

    public ForgeRunInProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getFromValue() {
        return fromValue;
    }

    public void setFromValue(int fromValue) {
        this.fromValue = fromValue;
        invalidate();
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float width = getWidth();

        canvas.drawPath(backgroundPath, backgroundPaint);

        canvas.drawPath(barTrackPath, barTrackPaint);

        // These numbers repeat the track's numbers in onSizeChanged so the bar lines up with the
        // track; the 6 dp is a corner radius, not a width.
        float barHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 19, displayMetrics);
        float barWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);
        float barLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);
        float barTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, displayMetrics);
        // The right edge moves from barLeft at value 0 to width − barLeft at value == fromValue;
        // for a 300 px width, 12 px margin and 30 of 120 it is 276·30/120 + 12 = 81.
        float barRight = (width - 2 * barLeft) * value / fromValue + barLeft;
        float barBottom = barTop + barHeight;

        barPath.reset();
        // At value 0 the rectangle has zero width.
        barPath.addRoundRect(
                barLeft, barTop,
                barRight, barBottom,
                barWidth, barWidth, Path.Direction.CW);
        canvas.drawPath(barPath, barPaint);

        canvas.drawText(formatTime(value), valueTextPosition.x, valueTextPosition.y, valueTextPaint);
        canvas.drawText(formatTime(fromValue), fromTextPosition.x, fromTextPosition.y, fromTextPaint);
        // The cast drops the fraction, so 119 of 120 (99.17) shows 99%, and 100% appears only when
        // value reaches fromValue.
        int percent = (int) (value / (float) fromValue * 100);

        canvas.drawText(percent + "%", percentTextPosition.x, percentTextPosition.y, percentTextPaint);
    }

    /**
     * Formats a count of seconds as minutes:seconds with two-digit seconds, so 65 gives "1:05";
     * minutes are not capped.
     */
    public static String formatTime(int variable) {
        int seconds = variable % 60;
        String strSeconds = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
        return variable / 60 + ":" + strSeconds;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The width is the spec's size whatever its mode, and the height is always 74 dp, whatever
        // the height spec says.
        int fullWidth = MeasureSpec.getSize(widthMeasureSpec);
        int fullHeight = AppUtils.dpToPx(displayMetrics, 74);

        setMeasuredDimension(fullWidth, fullHeight);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        float backgroundCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, displayMetrics);
        backgroundPath = new Path();
        // The background fills the whole view with 11 dp corners.
        backgroundPath.addRoundRect(0, 0, w, h, backgroundCornerRadius, backgroundCornerRadius, Path.Direction.CW);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.rgb(0x20, 0x20, 0x20));

        float barTrackHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 19, displayMetrics);
        float barTrackWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);
        float barTrackLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);
        float barTrackTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, displayMetrics);
        // The right edge mirrors the 12 dp left margin.
        float barTrackRight = w - barTrackLeft;
        float barTrackBottom = barTrackTop + barTrackHeight;

        barTrackPath = new Path();
        barTrackPath.addRoundRect(
                barTrackLeft, barTrackTop,
                barTrackRight, barTrackBottom,
                barTrackWidth, barTrackWidth, Path.Direction.CW);
        barTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barTrackPaint.setStyle(Paint.Style.FILL);
        barTrackPaint.setColor(Color.BLACK);

        barPath = new Path();
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(getResources().getColor(R.color.gold, null));

        // Value
        valueTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float valueTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, displayMetrics);
        valueTextPaint.setColor(Color.rgb(0x97, 0x97, 0x97));
        valueTextPaint.setTextSize(valueTextSize);
        valueTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        Paint.FontMetrics valueTextFontMetrics = valueTextPaint.getFontMetrics();
        float valueTextX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, displayMetrics);
        float valueTextY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43, displayMetrics);
        // 43 dp is meant as the top of the text; fontMetrics.top is negative, so subtracting it
        // moves the baseline down by the ascent.
        valueTextPosition = new PointF(valueTextX, valueTextY - valueTextFontMetrics.top);

        // From
        fromTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float fromTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, displayMetrics);
        fromTextPaint.setColor(Color.rgb(0x97, 0x97, 0x97));
        fromTextPaint.setTextSize(fromTextSize);
        fromTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        // With right alignment, x is where the text ends, 12 dp from the right edge and flush with
        // the track's end.
        fromTextPaint.setTextAlign(Paint.Align.RIGHT);
        Paint.FontMetrics fromTextFontMetrics = fromTextPaint.getFontMetrics();
        float fromTextX = w - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);
        float fromTextY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43, displayMetrics);
        fromTextPosition = new PointF(fromTextX, fromTextY - fromTextFontMetrics.top);

        // Percent
        percentTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float percentTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, displayMetrics);
        percentTextPaint.setColor(Color.rgb(0x48, 0x48, 0x48));
        percentTextPaint.setTextSize(percentTextSize);
        percentTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        percentTextPaint.setTextAlign(Paint.Align.RIGHT);
        Paint.FontMetrics percentTextFontMetrics = percentTextPaint.getFontMetrics();
        float percentTextX = w - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        float percentTextY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 19, displayMetrics);
        // Its top at 19 dp falls inside the track's 18–37 dp band, and onDraw draws it last, so it
        // shows over the bar.
        percentTextPosition = new PointF(percentTextX, percentTextY - percentTextFontMetrics.top);
    }

}
