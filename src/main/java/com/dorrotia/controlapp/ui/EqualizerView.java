/*
 * Draws a seven-band equalizer from seven BandSliderView children placed side by side, with a
 * smooth curve through their thumb centers and a gradient fill below it. Thumb centers are turned
 * into Bézier control points by CurveHelper. The result is cached in cachedPoints, cleared
 * whenever a band value, the layout or the size changes, and rebuilt lazily in onDraw. Each slider
 * gets an EqualizerEventDispatcher built with its slider position and this view. The mode tint
 * colors the fill gradient, a darker curve stroke and every slider.
 */
package com.dorrotia.controlapp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.widget.CurveHelper;
import com.dorrotia.controlapp.R;
import curves.ControlPointPair;
import listeners.EqualizerEventDispatcher;

/**
 * A 7-band equalizer consisting of {@link BandSliderView}s.
 */
public class EqualizerView extends ViewGroup {

    public interface OnChangeListener {
        void onChanged(int bandIndex, int value);
    }

    /**
     * Maps each slider position to the band index it controls. setBandValue and the min/max
     * setters look bands up through it, and here position and band index are equal.
     */
    public static final int[] bandIndices = {0, 1, 2, 3, 4, 5, 6};
    public static final int bandCount = bandIndices.length;

    /**
     * Holds one ControlPointPair per curve segment, so entry i-1 has the controls for the segment
     * that ends at thumb i. Null means stale, and the list must be recomputed before buildCurve
     * runs.
     */
    public ArrayList cachedPoints;

    public Path curvePath;

    public Paint fillPaint;

    public Paint strokePaint;

    public int modeTint;

    public OnChangeListener changeListener;

    public BandSliderView[] sliders;

    /**
     * Thumb position is reported in the child's own coordinates. Offsetting it by the child's x
     * and y gives the point in this view's coordinates, where the curve is drawn.
     */
    public static PointF thumbCenter(BandSliderView view) {
        final PointF result = view.getThumbPosition();
        result.offset(view.getX(), view.getY());
        return result;
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Style:
        TypedArray styleSheet = getContext().obtainStyledAttributes(attrs, R.styleable.EqualizerView, 0, 0);
        // Attribute index 0 of the EqualizerView styleable gives the tint, or white if it is
        // unset.
        modeTint = styleSheet.getColor(0, Color.WHITE);

        styleSheet.recycle();

        // Children:
        sliders = new BandSliderView[bandCount];
        for (int i = 0; i < bandCount; i++) {
            sliders[i] = new BandSliderView(getContext());
            addView(sliders[i]);
            sliders[i].setListener(new EqualizerEventDispatcher(i, this));
        }

        // Visuals:
        setWillNotDraw(false);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics));
        // Height is still zero at this point, so onSizeChanged rebuilds the gradient once the real
        // height is known.
        updateFillShader();

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics));
        updateStrokeColor();

        curvePath = new Path();
    }

    public final void updateStrokeColor() {
        // Scales each channel to three fifths to get a darker stroke, so white (255) becomes 153
        // per channel. Color.rgb makes the result opaque, so the alpha of modeTint is dropped.
        final int r = Color.red(modeTint) * 3 / 5;
        final int g = Color.green(modeTint) * 3 / 5;
        final int b = Color.blue(modeTint) * 3 / 5;

        strokePaint.setColor(Color.rgb(r, g, b));
    }

    /**
     * Rebuilds curvePath from scratch as a chain of cubic segments, one per adjacent pair of
     * thumbs. It reads cachedPoints, so it may only run after onDraw has filled that list. The
     * first segment takes its first control point's y from the first thumb, and the last segment
     * takes its second control point's y from the last thumb. This makes the curve leave and enter
     * the outer thumbs horizontally.
     */
    public final void buildCurve() {
        curvePath.reset();
        for (int i = 0, max = bandCount; i < max; i++) {
            final PointF center = thumbCenter(sliders[i]);
            if (i == 0) {
                curvePath.moveTo(center.x, center.y);
            } else {
                final ControlPointPair points = (ControlPointPair) cachedPoints.get(i - 1);
                curvePath.cubicTo(
                        points.control1.x, (i == 1             ? thumbCenter(sliders[0]) : points.control1).y,
                        points.control2.x, (i == bandCount - 1 ? center                  : points.control2).y,
                           center.x,
                           center.y
                );
            }
        }
    }

    public final void updateFillShader() {
        // Uses the tint's color with alpha 0 as the bottom gradient stop, so the fill fades out
        // toward the bottom edge.
        final int alpha = Color.argb(0, Color.red(modeTint), Color.green(modeTint), Color.blue(modeTint));

        fillPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), new int[] {modeTint, alpha}, null, Shader.TileMode.CLAMP));
    }

    /**
     * Finds the slider for the band and sets its value, passing false as the second argument, then
     * drops the cached curve. A band index that no slider maps to is ignored.
     */
    public final void setBandValue(int bandIndex, int value) {
        for (int i = 0; i < bandCount; i++) {
            if (bandIndices[i] == bandIndex) {
                sliders[i].setValue(value, false);
                cachedPoints = null;
                invalidate();
                break;
            }
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Background gradient:
        if (isEnabled()) {
            // Estimate control points for drawing cubic Béziers:
            if (cachedPoints == null) {
                final ArrayList<PointF> inputPoints = new ArrayList<>();
                for (BandSliderView slider : sliders) {
                    inputPoints.add(thumbCenter(slider));
                }
                // The input list has bandCount thumb centers in slider order, which gives
                // bandCount - 1 control pairs.
                cachedPoints = new CurveHelper(8).computeControlPoints(inputPoints);
            }

            buildCurve();

            final PointF firstPoint = thumbCenter(sliders[0]);
            final PointF lastPoint = thumbCenter(sliders[bandCount - 1]);
            float firstWidth = sliders[0].getTrackWidth();
            float lastWidth = sliders[bandCount - 1].getTrackWidth();

            // Extends the curve by half a track width past the last thumb, then down to the
            // bottom, across, and back up past the first thumb before closing it. The fill then
            // covers the area under the curve across the outer tracks.
            curvePath.lineTo(lastPoint.x + lastWidth / 2f, lastPoint.y);
            curvePath.lineTo(lastPoint.x + lastWidth / 2f, getHeight());
            curvePath.lineTo(firstPoint.x - firstWidth / 2f, getHeight());
            curvePath.lineTo(firstPoint.x - firstWidth / 2f, firstPoint.y);
            curvePath.close();
            canvas.drawPath(curvePath, fillPaint);
        }

        // Slider tracks:
        for (BandSliderView slider : sliders) {
            // Tracks are drawn after the fill so they sit on top of it, and before the stroked
            // curve.
            slider.drawTrack(canvas);
        }

        // Curve:
        if (isEnabled()) {
            // The fill path was extended and closed, so it is rebuilt here to stroke only the
            // curve itself.
            buildCurve();
            canvas.drawPath(curvePath, strokePaint);
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Integer division gives every slider the same width, while left edges are computed in
        // float to spread the leftover pixels. With width 703 each child is 100 wide, and child 6
        // starts at (int) 602.57 = 602.
        final int childWidth = getMeasuredWidth() / bandCount;
        final int childHeight = getMeasuredHeight();
        for (int i = 0; i < bandCount; i++) {
            sliders[i].measure(
                    MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
            );

            final int childLeft = (int) ((float) getMeasuredWidth() / bandCount * i);
            sliders[i].layout(childLeft, 0, childLeft + childWidth, childHeight);
        }
        // Thumb positions move with the new layout, so the control points are recomputed on the
        // next draw.
        cachedPoints = null;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        cachedPoints = null;

        // The height has changed, so the vertical gradient is rebuilt to span it.
        updateFillShader();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passes the enable state to every slider. onDraw also skips the fill and the curve while
        // disabled.
        for (BandSliderView s : sliders) {
            s.setEnabled(enabled);
        }
    }

    /**
     * Sets the maximum values of the sliders in the equalizer.
     *
     * @param values Maximum values, indexed by band.
     */
    public void setMaximumValues(int[] values) {
        for (int i = 0; i < 7; i++) {
            // values is indexed by band index, not slider position, so it needs an entry for every
            // index in bandIndices.
            sliders[i].setMaximumValue(values[bandIndices[i]]);
        }
    }

    /**
     * Sets the minimum values of the sliders in the equalizer.
     *
     * @param values Minimum values, indexed by band.
     */
    public void setMinimumValues(int[] values) {
        for (int i = 0; i < 7; i++) {
            sliders[i].setMinimumValue(values[bandIndices[i]]);
        }
    }

    /**
     * Applies the new tint to both paints and every slider, then redraws.
     */
    public void setModeTint(int color) {
        modeTint = color;

        updateFillShader();
        updateStrokeColor();
        for (BandSliderView bandSliderView : sliders) {
            bandSliderView.setModeTint(color);
        }
        invalidate();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        changeListener = listener;
    }

}
