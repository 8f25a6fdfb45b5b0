/*
 * Gives each panel subclass a shared frame: a base layout holding a title and a body holder, into
 * which the subclass's own body layout is inflated. The constructor calls getBodyLayout and
 * getTitleKey before the subclass constructor body runs, so those methods must not depend on
 * subclass fields; the shown subclasses return resource constants. BodyHolderView paints a dark
 * rounded rectangle behind the body.
 */
package com.dorrotia.controlapp.forge.panel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dorrotia.controlapp.R;

public abstract class ForgePanelBase extends ConstraintLayout {
    public abstract int getTitleKey();

    public abstract int getBodyLayout();

    public ForgePanelBase(Context context, AttributeSet attrs) {
        super(context, attrs);

        View.inflate(getContext(), R.layout.view_forge_panel_base, this);

        FrameLayout bodyHolderView = findViewById(R.id.bodyHolderView);
        // The body goes into the holder rather than the panel, so it sits inside the framed area.
        // Subclass lookups with findViewById still find its views, because they search the whole
        // hierarchy.
        View.inflate(getContext(), getBodyLayout(), bodyHolderView);

        TextView titleTextView = findViewById(R.id.titleTextView);
        titleTextView.setText(getTitleKey());
    }

    public static class BodyHolderView extends FrameLayout {
        public RectF bounds;
        public Paint paint;

        public BodyHolderView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // FrameLayout skips onDraw by default. Turning that off lets the rounded background be
            // painted.
            setWillNotDraw(false);

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(32, 32, 32));
        }

        @Override
        public final void onDraw(Canvas canvas) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The 11dp corner radius is converted to pixels for the current screen density.
            float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, metrics);
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }

        @Override
        public final void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // bounds covers the full view and is reset whenever the size changes, so it always
            // matches the area that onDraw fills.
            bounds = new RectF(0, 0, w, h);
        }
    }
}
