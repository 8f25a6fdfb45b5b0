/*
 * Shows an equalizer setting as a mode label above a smooth stroked curve through seven band
 * gains. The panel keeps the current mode and passes its colour to the nested CurveView: white for
 * EQUALIZER, gold for TAILOR_ID. It forwards the three gain arrays as they are. CurveView rebuilds
 * its path whenever an array or its size changes, and draws nothing until all three arrays have
 * been set. Each band's gain is placed vertically within that band's own maximum and minimum.
 */
package com.dorrotia.controlapp.forge.panel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import app.widget.CurveHelper;

import curves.ControlPointPair;

import com.dorrotia.controlapp.R;

import java.util.ArrayList;

public class ForgeEqualizerPanel extends ForgePanelBase {
    /**
     * Each mode carries the string resource that is shown as the label above the curve.
     */
    public enum EqualizerMode {
        EQUALIZER(R.string.equalizer),
        TAILOR_ID(R.string.tailor_id);

        public final int titleKey;

        EqualizerMode(int titleKey) { this.titleKey = titleKey; }
    }

    public TextView modeText;
    public CurveView curveView;

    public EqualizerMode mode;

    public ForgeEqualizerPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        modeText = findViewById(R.id.modeTextView);
        curveView = findViewById(R.id.curveView);

        // Starting in EQUALIZER means mode is never null after construction and the curve starts
        // out white.
        setMode(EqualizerMode.EQUALIZER);
    }

    @Override
    public int getTitleKey() {
        return R.string.panel_title_equalizer;
    }

    @Override
    public int getBodyLayout() {
        return R.layout.view_forge_equalizer_panel;
    }

    public byte[] getBandMaximumGains() {
        return curveView.getBandMaximumGains();
    }

    public byte[] getBandMinimumGains() {
        return curveView.getBandMinimumGains();
    }

    public byte[] getGains() {
        return curveView.getGains();
    }

    public EqualizerMode getMode() {
        return mode;
    }

    public void setBandMaximumGains(byte[] bandMaximumGains) {
        curveView.setBandMaximumGains(bandMaximumGains);
    }

    public void setBandMinimumGains(byte[] bandMinimumGains) {
        curveView.setBandMinimumGains(bandMinimumGains);
    }

    public void setGains(byte[] gains) {
        curveView.setGains(gains);
    }

    public void setMode(EqualizerMode mode) {
        this.mode = mode;

        modeText.setText(getResources().getString(mode.titleKey));
        // The same colour goes to the label and to the curve, so the two always match the current
        // mode.
        int color = mode == EqualizerMode.EQUALIZER ? Color.WHITE : getResources().getColor(R.color.gold, null);
        modeText.setTextColor(color);
        curveView.setColor(color);
        curveView.invalidate();
    }

    public static class CurveView extends View {
        public ArrayList points;
        public ArrayList curves;
        public Path path;
        public Paint paint;
        public int color;

        public byte[] bandMaximumGains;
        public byte[] bandMinimumGains;
        public byte[] gains;

        public CurveView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        // Builds a smooth curve through the seven band gains, scaled to the view size.
        public final void updatePath() {
            // The path stays null until all three arrays are present, and onDraw then skips
            // drawing. Each array is read at indices 0 to 6, so each needs at least seven entries.
            if (bandMinimumGains == null || bandMaximumGains == null || gains == null) {
                return;
            }
            points = new ArrayList();
            for (int i = 0; i < 7; ++i) {
                // A gain at the band maximum gives y 0, the top. A gain at the minimum gives the
                // full height, the bottom. The byte subtraction happens in int, and casting it to
                // float keeps the fraction: maximum 12, minimum -12 and gain 0 give 12 / 24 = 0.5,
                // which is mid-height.
                float y = (float) (bandMaximumGains[i] - gains[i]) / (bandMaximumGains[i] - bandMinimumGains[i]) * getHeight();
                // The seven points are spaced a sixth of the width apart, with the first at x 0
                // and the last at the right edge.
                float x = getWidth() / 6f * i;
                points.add(new PointF(x, y));
            }

            // The result is read as one ControlPointPair per segment between neighbouring points.
            // Pair i - 1 shapes the segment that ends at point i.
            CurveHelper solver = new CurveHelper(8);
            curves = solver.computeControlPoints(points);

            DisplayMetrics metrics = getResources().getDisplayMetrics();

            Path path = new Path();
            for (int i = 0; i < 7; ++i) {
                if (i == 0) {
                    path.moveTo(((PointF) points.get(i)).x, ((PointF) points.get(i)).y);
                } else {
                    ControlPointPair pair = (ControlPointPair) curves.get(i - 1);
                    // In the first segment, the first control point takes point 0's y. In the last
                    // segment, the second control point takes point 6's y. This makes the curve
                    // leave the first point and arrive at the last point horizontally.
                    path.cubicTo(
                            pair.control1.x,
                            i == 1 ? ((PointF) points.get(0)).y : pair.control1.y,
                            pair.control2.x,
                            i == 6 ? ((PointF) points.get(i)).y : pair.control2.y,
                            ((PointF) points.get(i)).x,
                            ((PointF) points.get(i)).y
                    );
                }
            }
            this.path = path;

            // The paint is rebuilt along with the path, but its colour is applied in onDraw from
            // the color field. A colour change therefore needs only a redraw, not a new path.
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics));
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        public byte[] getBandMaximumGains() {
            return bandMaximumGains;
        }

        public byte[] getBandMinimumGains() {
            return bandMinimumGains;
        }

        public byte[] getGains() {
            return gains;
        }

        @Override
        public final void onDraw(Canvas canvas) {
            if (paint == null || path == null) {
                return;
            }
            paint.setColor(color);
            canvas.drawPath(path, paint);
        }

        @Override
        public final void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // updatePath reads getWidth and getHeight, so rebuilding here replaces any path that
            // was built before the view had its real size.
            updatePath();
        }

        /**
         * Each array setter rebuilds the path at once, so the three arrays can be set in any
         * order. The curve appears once the last one is in place.
         */
        public void setBandMaximumGains(byte[] bandMaximumGains) {
            this.bandMaximumGains = bandMaximumGains;
            updatePath();
            invalidate();
        }

        public void setBandMinimumGains(byte[] bandMinimumGains) {
            this.bandMinimumGains = bandMinimumGains;
            updatePath();
            invalidate();
        }

        public void setColor(int color) {
            this.color = color;
            invalidate();
        }

        public void setGains(byte[] gains) {
            this.gains = gains;
            updatePath();
            invalidate();
        }
    }
}
