/*
 * A vertical slider for one equalizer band that maps an integer value between a minimum and a
 * maximum onto a rounded track, with a circular thumb drawn over it. Pressing within 30dp above or
 * below the thumb starts a drag, and from then on the thumb follows the finger's vertical movement
 * rather than jumping to the finger. valueToY and updateValueFromTouch share the same geometry, so
 * a value and its Y position convert back and forth. When the parent is an EqualizerView, that
 * parent draws the track, is redrawn along with this view, and is notified of touch-driven changes
 * through setValue.
 */
package com.dorrotia.controlapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Build
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import app.file.vibrate
import listeners.EqualizerEventDispatcher
import com.dorrotia.controlapp.R

/**
 * Only the one-argument constructor exists, so there is no (Context, AttributeSet) constructor for
 * layout inflation; the annotation silences the lint warning about that.
 */
@SuppressLint("ViewConstructor")
class BandSliderView : View {
    constructor(context: Context?) : super(context) {
    }

    /**
     * Colours only the thumb's outline stroke; the thumb fill stays black.
     */
    var modeTint: Int = Color.WHITE
        set(value) {
            field = value
            outlinePaint.setColor(value)

            invalidate()
        }

    /**
     * Set once in the init block; it is both the lower clamp bound and the value drawn at the
     * bottom of the track.
     */
    private var minimum: Int
    private var maximum: Int
    private var dragging: Boolean = false
    /**
     * Both are captured on ACTION_DOWN so that later moves can be applied as an offset from where
     * the drag began.
     */
    private var touchStartY: Float = 0f
    private var startThumbY: Float = 0f
    /**
     * The colour is set on every drawTrack call; ADD mode brightens whatever is already drawn
     * beneath the track.
     */
    private var trackPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
    }
    private var thumbPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0, 0, 0)
        style = Paint.Style.FILL
    }
    /**
     * Its colour comes from modeTint, which the init block sets.
     */
    private var outlinePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
        style = Paint.Style.STROKE
    }

    /**
     * setValue casts the listener to EqualizerEventDispatcher, so this interface by itself carries
     * no callbacks.
     */
    interface OnValueChangeListener

    /**
     * The synthetic cancel is sent before super.setEnabled because onTouchEvent ignores every
     * event once the view is disabled; this order ends an active drag and clears the pressed
     * state.
     */
    override fun setEnabled(enabled: Boolean) {
        // Force onTouchEvent(cancel)
        onTouchEvent(
            MotionEvent.obtain(
                0,
                0,
                MotionEvent.ACTION_CANCEL,
                0f,
                0f,
                0
            )
        )

        super.setEnabled(enabled)
    }

    /**
     * The track colour depends on isPressed, so a change of pressed state needs a redraw.
     */
    override fun setPressed(pressed: Boolean) {
        if (pressed != isPressed) {
            invalidate()
        }

        super.setPressed(pressed)
    }

    /** The current value.   */
    var value: Int = 0
        private set

    /**
     * This block has to come after outlinePaint is declared, because assigning modeTint runs a
     * setter that uses it. No attribute set is passed, so the getters return the defaults -12, 12,
     * 0 and white unless the theme supplies values.
     */
    init {
        val array: TypedArray = context.obtainStyledAttributes(
            null, R.styleable.BandSliderView, 0, 0
        )
        minimum = array.getInteger(1, -12)
        maximum = array.getInteger(0, 12)
        value = array.getInteger(3, 0)
        modeTint = array.getColor(2, -1)
        array.recycle()
    }

    /** The minimum value.  */
    var minimumValue: Int
        get() = minimum
        set(minimum) {
            // An unchanged bound skips the redraw. A new bound does not re-clamp the current
            // value; that happens only on the next setValue.
            if (minimum == this.minimum) {
                return
            }
            this.minimum = minimum

            invalidate()
        }

    /**
     * Matches the track width that drawTrack uses.
     */
    val trackWidth: Float
        get() = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            6f,
            resources.displayMetrics
        )

    /**
     * The thumb position is at center horizontal, and "value" vertical.
     */
    val thumbPosition: PointF
        get() = PointF(
            width / 2f, valueToY(value)
        )

    /**
     * The thumb is drawn only while enabled: a 9dp circle is filled, then stroked with the outline
     * paint.
     */
    override fun onDraw(canvas: Canvas) {
        val metrics = resources.displayMetrics

        // Inside EqualizerView the parent draws the track.
        if (parent !is EqualizerView) {
            drawTrack(canvas)
        }

        if (isEnabled) {
            val thumbX = width / 2f
            val thumbY = valueToY(value)
            val size =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9f, metrics)

            canvas.drawCircle(thumbX, thumbY, size, thumbPaint)
            canvas.drawCircle(thumbX, thumbY, size, outlinePaint)
        }
    }

    /**
     * The track is 6dp wide, centred horizontally, and inset 16dp at the top and bottom. These are
     * the same insets valueToY uses.
     */
    fun drawTrack(canvas: Canvas) {
        val metrics = resources.displayMetrics
        val trackSize =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, metrics)
        val top = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, metrics)
        val bottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, metrics)
        val trackRect = RectF(
            (width - trackSize) / 2,
            top,
            (width + trackSize) / 2,
            height - bottom
        )

        // x and y are this view's position inside the parent.
        if (parent is EqualizerView) {
            // The parent draws on its own canvas, so move into its coordinates.
            trackRect.offset(x, y)
        }

        val radius = trackSize / 2

        trackPaint.setColor(if (isEnabled && isPressed) colorPressed else colorNormal)
        canvas.drawRoundRect(trackRect, radius, radius, trackPaint)

    }

    /**
     * Drags the thumb vertically once a touch starts near it.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            return false
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val eventX = event.x
                val eventY = event.y

                val dpi = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics
                )

                // Area of Touch
                val thumbY = valueToY(value)

                // The hit area spans the full width and reaches 30dp above and below the thumb
                // centre; a touch outside it starts no drag.
                if (RectF(
                        0f, thumbY - dpi, width.toFloat(),
                        thumbY + dpi
                    )
                        .contains(eventX, eventY)
                ) {
                    isPressed = true
                    dragging = true
                    touchStartY = event.y
                    startThumbY = valueToY(value)
                    // At this point the touch has not moved from touchStartY, so the computed Y
                    // equals startThumbY and the value normally stays the same.
                    updateValueFromTouch(event)
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    updateValueFromTouch(event)
                }
            }

            MotionEvent.ACTION_UP -> {
                if (dragging) {
                    updateValueFromTouch(event)
                    dragging = false
                    isPressed = false
                }
            }

            // A cancel keeps the last value reached; only the drag and pressed state are reset.
            MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    dragging = false
                    isPressed = false
                }
            }
        }
        // Returns true even when no drag started, so the view keeps receiving the rest of the
        // gesture.
        return true
    }

    /**
     * Inverts valueToY. Example at density 1 with height 300 and range -12..12: step = (268 − 6) /
     * 24 ≈ 10.92. Dragging from Y 150 (value 0) up by 50 gives thumbY 100, then (300 − 100 − 16 −
     * 3) / 10.92 − 12 ≈ 4.58, which rounds to 5.
     */
    fun updateValueFromTouch(event: MotionEvent) {
        val eventX = event.x
        val eventY = event.y

        val metrics = resources.displayMetrics
        val horizontalSlideRecognition =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, metrics)
        val verticalSlideRecognition =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, metrics)

        // Outside the slide area the thumb stays where the drag started.
        var thumbY = startThumbY

        // If the finger moves more than 200dp sideways or 100dp vertically outside the view, the
        // value falls back to the one held when the drag started.
        val slideArea = RectF(
            -horizontalSlideRecognition, -verticalSlideRecognition,
            width + horizontalSlideRecognition, height + verticalSlideRecognition,
        )

        if (slideArea.contains(eventX, eventY)) {
            thumbY = eventY - touchStartY + startThumbY
        }

        val top = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, metrics)
        val bottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, metrics)
        val innerHeight = height - top - bottom
        val thumbRadius =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, metrics) / 2

        val step = (innerHeight - thumbRadius * 2) / (maximum - minimum)

        val value = height - thumbY - bottom - thumbRadius
        // The result may fall outside the range; setValue clamps it.
        val newValue = Math.round(value / step + minimum)
        setValue(newValue, true)
    }

    /**
     * The maximum maps to the top of the track. With the example above, 12 gives Y 19, 0 gives 150
     * and −12 gives 281.
     */
    fun valueToY(value: Int): Float {

        val metrics = resources.displayMetrics
        val top = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, metrics)
        val bottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, metrics)
        val innerHeight = height - top - bottom
        val thumbRadius =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, metrics) / 2

        val step = (innerHeight - thumbRadius * 2) / (maximum - minimum)
        return height - (value - minimum) * step - thumbRadius - bottom
    }

    /**
     * Also invalidates the parent EqualizerView.
     */
    override fun invalidate() {
        // The parent EqualizerView draws the track, so it must be redrawn as well.
        super.invalidate()

        if (parent is EqualizerView) {
            (parent as View).invalidate()
        }
    }

    /**
     * Clamps the value to the range and, if it changed, stores it and
     * optionally notifies the listener.
     */
    fun setValue(value: Int, doCallback: Boolean) {
        // Clamps to the range, for example 15 becomes 12 and −20 becomes −12 with the default
        // range.
        var value = value
        value = if (value >= minimum) {
            if (value > maximum) maximum else value
        } else {
            minimum
        }

        // An unchanged value causes no redraw and no callback.
        if (value == this.value) {
            return
        }

        this.value = value
        if (doCallback) {
            // The listener must be null or an EqualizerEventDispatcher, or this cast throws; its
            // owner must be an EqualizerView.
            val listener = listener as EqualizerEventDispatcher?
            if (listener != null) {
                val equalizerView = listener.owner as EqualizerView
                val context = equalizerView.context
                // Vibration is requested only on Android 10 (API 29) and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    context.vibrate(2)
                }
                equalizerView.changeListener?.onChanged(
                    EqualizerView.bandIndices[listener.kind],
                    value
                )
                // Clears the owner's cachedPoints before it is invalidated.
                equalizerView.cachedPoints = null
                equalizerView.invalidate()
            }
        }

        // Runs for every stored change, whether or not a callback was made.
        invalidate()
    }

    /**
     * The current value listener.
     */
    var listener: OnValueChangeListener? = null

    /**
     * Like minimumValue: an unchanged bound does nothing, and the current value is not re-clamped.
     */
    var maximumValue: Int
        get() = maximum
        set(maximum) {
            if (maximum == this.maximum) {
                return
            }
            this.maximum = maximum

            invalidate()
        }

    companion object {
        /**
         * Dark grey at alpha 204; the pressed colour is lighter.
         */
        val colorNormal: Int = Color.argb(204, 38, 38, 38)
        val colorPressed: Int = Color.argb(204, 90, 90, 90)
    }
}
