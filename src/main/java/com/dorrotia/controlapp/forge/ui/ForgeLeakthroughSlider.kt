/*
 * Draws a half-circle slider made of a thin arc, a thick translucent track stroked from the left
 * end to the current value, a round knob at the value's angle, and the value as large text.
 * onSizeChanged must run before anything else, because it computes arcCenter, the radii and the
 * stroke widths, and creates the paths and paints that onDraw, both shader updates and
 * updateValueAt use. A drag that starts on the knob is turned into a value by updateValueAt, which
 * notifies the change listener, while changes to dragging fire the start and stop listeners.
 * leakthroughBoosterProgress blends the colours from gold towards fire.
 */
package com.dorrotia.controlapp.forge.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils
import app.file.vibrate
import com.dorrotia.controlapp.R
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A custom half circle radial slider control.
 */
@Suppress("LeakingThis")
open class ForgeLeakthroughSlider(context: Context, attrs: AttributeSet) : View(context, attrs) {
  private lateinit var center: PointF
  private var arcCenter: PointF? = null
  private var arcRadius = 0f
  private var trackWidth = 0f
  private var progressStrokeWidth = 0f
  private var knobStrokeWidth = 0f
  private var knobX = 0f
  private var knobY = 0f
  private var knobRadius = 0f
  /**
   * Ranges from 0 at the left end to maxValue at the right. While either value is null, the track,
   * knob and text are skipped and touches change nothing.
   */
  open var value: Int? = null
    set(value) {
      field = value
      invalidate()
    }
  open var maxValue: Int? = null
    set(maxValue) {
      field = maxValue
      invalidate()
    }
  /**
   * Blend factor from 0 (gold) to 1 (fire). Each change rebuilds both shaders; before
   * onSizeChanged has set arcCenter, they return early without touching the uninitialised paints.
   */
  open var leakthroughBoosterProgress = 0f
    set(value) {
      field = value
      updateTrackShader()
      updateArcShader()
      invalidate()
    }
  private lateinit var arcPath: Path
  private lateinit var arcPaint: Paint
  private lateinit var trackPath: Path
  private lateinit var trackPaint: Paint
  private lateinit var knobPath: Path
  private lateinit var knobPaint: Paint
  private lateinit var valuePaint: Paint
  private lateinit var valueTextPosition: PointF
  /**
   * Listeners fire only when the value changes: the start listener on true, the stop listener on
   * false.
   */
  private var dragging: Boolean = false
    set(value) {
      if (value != field) {
        field = value
        if (value) {
          startDraggingListener?.run {
            call()
            return
          }
        }

        if (!value) {
          stopDraggingListener?.run { call() }
        }
      }
    }

  private var changeListener: Callback? = null
  private var startDraggingListener: Callback? = null
  private var stopDraggingListener: Callback? = null

  fun updateValueAt(x: Float, y: Float) {
    val currentValue = value
    val maxValue = maxValue
    if (currentValue == null || maxValue == null) {
      return
    }

    // Requires onSizeChanged to have run. The y axis is flipped, so dy is positive above the
    // centre.
    val centerX = arcCenter!!.x
    val centerY = arcCenter!!.y
    val dx = x - centerX
    val dy = -(y - centerY)

    // angle of the touch point on the upper half circle, from 0 at the left to PI at the right
    val angle = when {
      // Touches below the centre line clamp to the nearer end: value 0 on the left and maxValue on
      // the right.
      dy < 0f -> if (dx < 0f) 0f else PI.toFloat()
      dx == 0f -> (PI.toFloat() / 2f)
      // Left of centre, -atan(dy/dx) rises from 0 at the left end to PI/2 straight up; the else
      // branch continues from PI/2 to PI on the right.
      dx < 0f -> (-atan(dy / dx)).toFloat()
      else -> (PI - atan((dy / dx).toDouble())).toFloat()
    }

    // For example, with maxValue 10, a touch 45 degrees up and to the right gives PI - PI/4 = 0.75
    // PI, so 10 * 0.75 = 7.5, which rounds to 8.
    val newValue = Math.round(maxValue * angle / PI.toFloat())

    // An unchanged value triggers no vibration, redraw or change callback.
    if (newValue == currentValue) {
      return
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      context.vibrate(2)
    }
    value = newValue
    changeListener?.run { call() }
  }

  fun updateTrackShader() {
    val arcCenter = arcCenter ?: return

    val trackColorBase = resources.getColor(R.color.gold, null)
    val trackColorAccent = (resources.getColor(R.color.fire, null))
    val trackColor = ColorUtils.blendARGB(trackColorBase, trackColorAccent, leakthroughBoosterProgress)

    // With null positions, the colours sit at 0, 0.5 and 1 of a sweep that starts at the right and
    // turns clockwise. The track, running from the left through the top to the right, therefore
    // goes from alpha 26 through about 128 to 230.
    val colors = intArrayOf(
      Color.argb(230, Color.red(trackColor), Color.green(trackColor), Color.blue(trackColor)), // 0
      Color.argb(26, Color.red(trackColor), Color.green(trackColor), Color.blue(trackColor)), // 0.5
      Color.argb(230, Color.red(trackColor), Color.green(trackColor), Color.blue(trackColor)) // 1
    )

    val shader = SweepGradient(
      arcCenter.x, // x
      arcCenter.y, // y
      colors, // colors
      null // positions
    )
    trackPaint.shader = shader
  }

  fun updateArcShader() {
    val arcCenter = arcCenter ?: return

    val leftColor = Color.argb(255, 182, 130, 85)
    val rightColorBase = resources.getColor(R.color.gold, null)
    val rightColorAccent = (resources.getColor(R.color.fire, null))

    val colors = intArrayOf(
      ColorUtils.blendARGB(rightColorBase, rightColorAccent, leakthroughBoosterProgress),
      ColorUtils.blendARGB(Color.WHITE, leftColor, leakthroughBoosterProgress)
    )

    // An offset of r / sqrt(2) puts the gradient ends on the circle at its upper-right and
    // lower-left 45-degree points. The thin arc therefore shows mostly the first colour at its
    // right end and mostly the second at its left end.
    val offset = arcRadius / sqrt(2.0).toFloat()
    val shader = LinearGradient(
      arcCenter.x + offset, // x0
      arcCenter.y - offset, // y0
      arcCenter.x - offset, // x1
      arcCenter.y + offset, // y1
      colors, // colors
      null, // positions
      Shader.TileMode.CLAMP // tile
    )
    arcPaint.shader = shader
  }

  final override fun onDraw(canvas: Canvas) {
    val base = resources.getColor(R.color.gold, null)
    val accent = resources.getColor(R.color.fire, null)
    val trackColor = ColorUtils.blendARGB(base, accent, leakthroughBoosterProgress)
    val valueColor = ColorUtils.blendARGB(Color.WHITE, base, leakthroughBoosterProgress)

    val value = value
    val maxValue = maxValue

    if (value != null && maxValue != null) {
      // Insetting the oval by half the track width makes the thick stroke's outer edge meet the
      // thin arc. The sweep is value * 180 / maxValue, so value 5 of 10 ends straight up.
      val offset = trackWidth / 2.0f
      trackPath.reset()
      trackPath.addArc(
        arcCenter!!.x - arcRadius + offset, // left
        arcCenter!!.y - arcRadius + offset, // top
        arcCenter!!.x + arcRadius - offset, // right
        arcCenter!!.y + arcRadius - offset, // bottom
        180f, // startAngle
        value * 180f / maxValue // sweepAngle
      )
      canvas.drawPath(trackPath, trackPaint)
    }

    canvas.drawPath(arcPath, arcPaint)

    if (value != null && maxValue != null) {
      // Maps 0..maxValue to PI..2PI. With y pointing down, sin is negative there, so the knob
      // travels over the top. knobX and knobY are kept for hit-testing in onTouchEvent.
      val angle = (value.toFloat() / maxValue + 1f) * PI.toFloat()
      knobX = (arcCenter!!.x + arcRadius * cos(angle)).toFloat()
      knobY = (arcCenter!!.y + arcRadius * sin(angle)).toFloat()
      knobPath.reset()
      // The radius is reduced by half the stroke width so the outline's outer edge lands on
      // knobRadius. The knob is filled with the track colour first, then outlined.
      knobPath.addCircle(knobX, knobY, knobRadius - knobStrokeWidth / 2f, Path.Direction.CW)
      knobPaint.style = Paint.Style.FILL
      knobPaint.color = trackColor
      canvas.drawPath(knobPath, knobPaint)
      knobPaint.style = Paint.Style.STROKE
      knobPaint.color = valueColor
      knobPaint.strokeWidth = knobStrokeWidth
      canvas.drawPath(knobPath, knobPaint)
      valuePaint.color = trackColor
      // The text is centred horizontally with its baseline on the arc centre, so it sits inside
      // the half circle.
      canvas.drawText(
        value.toString(),
        valueTextPosition.x,
        valueTextPosition.y,
        valuePaint
      )
    }
  }

  final override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
    super.onSizeChanged(w, h, oldW, oldH)

    val metrics = resources.displayMetrics
    val viewHeight = h.toFloat()
    var viewWidth = w.toFloat()

    center = PointF(w / 2f, h / 2f)

    // limit the width so the half circle fits the view's height
    if (!(viewHeight / viewWidth > 0.5314286f)) {
      viewWidth = viewHeight / 0.5314286f
    }

    // Each size below is a dp amount times scale, which works out to a fixed fraction of
    // viewWidth. At viewWidth 700 px and density 2, scale is 1 and the track is 65 dp = 130 px,
    // which is 65/350 of the width.
    val scale = viewWidth / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350.0f, metrics)

    progressStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (2.0f * scale), metrics)
    trackWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (65.0f * scale), metrics)
    arcRadius = viewWidth / 2f - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (11 * scale), metrics)
    knobRadius = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (11 * scale), metrics))
    knobStrokeWidth = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (2.0f * scale), metrics))
    // Places the arc so that its top lies knobRadius below the top of a ratio-limited box centred
    // in the view, which leaves room for the knob.
    arcCenter = PointF(
      center.x,
      center.y - viewWidth * 0.5314286f / 2f + arcRadius + knobRadius
    )

    val valueTextSize = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (80 * scale), metrics))

    // The paths and paints are recreated on every size change. Each shader update is called only
    // after the paint it sets exists.
    trackPath = Path()
    trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeCap = Paint.Cap.BUTT
      strokeWidth = trackWidth
    }
    updateTrackShader()

    arcPath = Path().apply {
      addArc(
        arcCenter!!.x - arcRadius, // left
        arcCenter!!.y - arcRadius, // top
        arcCenter!!.x + arcRadius, // right
        arcCenter!!.y + arcRadius, // bottom
        180f, // startAngle
        180f // sweepAngle
      )
    }
    arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeCap = Paint.Cap.BUTT
      strokeWidth = progressStrokeWidth
    }
    updateArcShader()

    knobPath = Path()
    knobPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      textSize = valueTextSize
      textAlign = Paint.Align.CENTER
      setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL))
    }

    valueTextPosition = PointF(
      arcCenter!!.x,
      arcCenter!!.y
    )
  }

  @SuppressLint("ClickableViewAccessibility")
  final override fun onTouchEvent(event: MotionEvent): Boolean {
    val x = event.x
    val y = event.y
    val action = event.action

    // A drag starts only on a press within twice the knob radius of where the knob was last drawn.
    // Other presses fall through to return false.
    if (action == MotionEvent.ACTION_DOWN && sqrt(((y - knobY) * (y - knobY) + (x - knobX) * (x - knobX)).toDouble()).toFloat() < knobRadius * 2f) {
      dragging = true
      updateValueAt(x, y)
      return true
    }

    if (action == MotionEvent.ACTION_MOVE && dragging) {
      updateValueAt(x, y)
      return true
    }

    // The release point is applied before dragging is cleared, so the stop listener sees the final
    // value.
    if (action == MotionEvent.ACTION_UP && dragging) {
      updateValueAt(x, y)
      dragging = false
      return true
    }

    // A cancel ends the drag without moving the value.
    if (action == MotionEvent.ACTION_CANCEL && dragging) {
      dragging = false
      return true
    }

    return false
  }

  open fun setOnChangeListener(listener: Callback?) {
    changeListener = listener
  }

  open fun setOnStartDraggingListener(listener: Callback?) {
    startDraggingListener = listener
  }

  open fun setOnStopDraggingListener(listener: Callback?) {
    stopDraggingListener = listener
  }

  /**
   * Represents a callback that is run when an event occurs.
   */
  fun interface Callback {
    /** Runs this callback. */
    fun call()
  }
}
