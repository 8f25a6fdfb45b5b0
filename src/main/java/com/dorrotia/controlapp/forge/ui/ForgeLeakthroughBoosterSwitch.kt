/*
 * Draws a pill-shaped on/off switch with a sliding round thumb that carries a tinted icon, an "on"
 * label that fades in and an "off" label that fades out. Two values drive the drawing: progress,
 * from 0 (off) to 1 (on), which places the thumb and sets the label alphas, and currentColor,
 * which tints the track and the icon. setChecked animates both through ObjectAnimator and the two
 * Property objects once the view is attached and laid out, and otherwise assigns them at once.
 * onSizeChanged builds the track path that onDraw fills.
 */
package com.dorrotia.controlapp.forge.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Property
import android.util.TypedValue
import android.widget.CompoundButton
import androidx.core.content.res.ResourcesCompat
import app.file.AppUtils
import com.dorrotia.controlapp.R
import kotlin.math.roundToInt

/**
 * A custom switch control that renders the forge leakthrough booster.
 */
@Suppress("LeakingThis")
class ForgeLeakthroughBoosterSwitch(context: Context, attrs: AttributeSet) : CompoundButton(context, attrs) {
  /**
   * Preferred size in dp, passed through resolveSize in onMeasure, so a parent's exact or at-most
   * constraint still wins.
   */
  private val widthDp = 93
  private val heightDp = 38
  private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val trackPath = Path()
  private val onTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
  private val offTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
  private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val iconDrawable: Drawable? = ResourcesCompat.getDrawable(resources, R.drawable.ic_leakthrough_booster, null)
  private val onColor = (resources.getColor(R.color.fire, null))
  private val offColor = (Color.rgb(0x97, 0x97, 0x97))

  /**
   * This initializer runs after the superclass constructor, which may already have applied a
   * checked state, so the switch starts in its final position. Every assignment, including each
   * animation frame, reports the value to onProgressChangeListener and schedules a redraw.
   */
  private var progress: Float = if (isChecked) 1f else 0f
    private set(value) {
      field = value
      onProgressChangeListener?.invoke(value)
      invalidate()
    }

  private var progressAnimator: ObjectAnimator? = null
  /**
   * Has no custom setter, so assigning it does not invalidate; onDraw reads it on the next redraw.
   */
  private var currentColor = if (isChecked) onColor else offColor
  private var colorAnimator: ObjectAnimator? = null

  private val floatProperty = object : Property<ForgeLeakthroughBoosterSwitch, Float>(Float::class.java, "progress") {
    override fun get(flbs: ForgeLeakthroughBoosterSwitch): Float = flbs.progress

    override fun set(flbs: ForgeLeakthroughBoosterSwitch, f: Float) {
      flbs.progress = f
    }
  }

  private val colorProperty = object : Property<ForgeLeakthroughBoosterSwitch, Int>(Int::class.java, "color") {
    override fun get(control: ForgeLeakthroughBoosterSwitch): Int = control.currentColor

    override fun set(control: ForgeLeakthroughBoosterSwitch, color: Int) {
      control.currentColor = color
    }
  }

  /**
   * Receives every progress value between 0 and 1, including intermediate animation frames.
   */
  var onProgressChangeListener: ((Float) -> Unit)? = null

  init {
    isClickable = true
    val metrics = resources.displayMetrics
    onTextPaint.apply {
      density = metrics.density
      setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL))
      textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.0f, metrics)
      color = Color.WHITE
      textAlign = Paint.Align.LEFT
    }
    offTextPaint.apply {
      density = metrics.density
      setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL))
      textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.0f, metrics)
      color = Color.WHITE
      textAlign = Paint.Align.RIGHT
      thumbPaint.color = Color.rgb(0xd8, 0xd8, 0xd8)
    }
  }

  /**
   * Ending an animator, rather than cancelling it, jumps it to its end value, so progress and
   * colour snap to the checked state.
   */
  override fun jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState()
    progressAnimator?.let {
      if (it.isStarted) {
        it.end()
        progressAnimator = null
      }
    }
    colorAnimator?.let {
      if (it.isStarted) {
        it.end()
        colorAnimator = null
      }
    }
  }

  override fun onDraw(canvas: Canvas) {
    trackPaint.color = (currentColor)
    canvas.drawPath(trackPath, trackPaint)

    val metrics = resources.displayMetrics

    // The labels cross-fade with progress: at 0.5 both are drawn at alpha 128 (127.5 rounded).
    onTextPaint.alpha = (progress * 255f).roundToInt()

    val fontMetricsInt = onTextPaint.fontMetrics
    val textLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28.0f, metrics)
    // Centres the text vertically. Ascent is negative, so with height 100 px, ascent -15 and
    // bottom 4 the baseline is (100 - 4 + 15) / 2 = 55.5.
    val textBaseline = (height - fontMetricsInt.bottom - fontMetricsInt.ascent) / 2f
    canvas.drawText("on", textLeft, textBaseline, onTextPaint)

    val metrics1 = resources.displayMetrics

    offTextPaint.alpha = ((1f - progress) * 255f).roundToInt()

    val fontMetricsInt1 = offTextPaint.fontMetrics
    val textRight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28.0f, metrics1)
    val textRightBaseline = (height - fontMetricsInt1.bottom - fontMetricsInt1.ascent) / 2f
    // The paint is right-aligned, so "off" ends 28 dp from the right edge, mirroring "on", which
    // starts 28 dp from the left.
    canvas.drawText("off", width - textRight, textRightBaseline, offTextPaint)

    val diameter = height.toFloat()
    // The thumb is a circle as tall as the view and slides from x = 0 to width - height; at the
    // default 93 x 38 dp it travels 55 dp.
    val left = (width - diameter) * progress
    canvas.drawOval(left, 0f, (left + diameter), diameter, thumbPaint)

    val cx = (left + diameter / 2f).roundToInt()
    val cy = (diameter / 2f).roundToInt()
    val iconDrawable = iconDrawable ?: return

    // The icon keeps its intrinsic size and is centred on the thumb; integer halving drops one
    // pixel from odd sizes.
    val halfIconWidth: Int = (iconDrawable.intrinsicWidth / 2)
    val halfIconHeight: Int = (iconDrawable.intrinsicHeight / 2)

    iconDrawable.setTint(currentColor)
    iconDrawable.setBounds(cx - halfIconWidth, cy - halfIconHeight, cx + halfIconWidth, cy + halfIconHeight)
    iconDrawable.draw(canvas)
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val metrics = resources.displayMetrics
    val width = AppUtils.dpToPx(metrics, widthDp)
    val height = AppUtils.dpToPx(metrics, heightDp)
    val measureSizeWidth = resolveSize(width, widthMeasureSpec)
    val measureSizeHeight = resolveSize(height, heightMeasureSpec)
    setMeasuredDimension(measureSizeWidth, measureSizeHeight)
  }

  override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
    super.onSizeChanged(w, h, oldW, oldH)
    val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics)
    // The radius is half the inset track height, which gives semicircular ends: at 38 dp high with
    // 8 dp padding, the track is 22 dp tall with an 11 dp radius.
    val radiusInside = (h / 2) - padding
    trackPath.apply {
      reset()
      addRoundRect(padding, padding, w - padding, h - padding, radiusInside, radiusInside, Path.Direction.CW)
    }
  }

  override fun setChecked(checked: Boolean) {
    super.setChecked(checked)

    val isChecked = isChecked
    // Animates only when attached and laid out; otherwise the end values are applied directly
    // below.
    val isLaidOut = (isAttachedToWindow && isLaidOut)

    if (isLaidOut) {
      progressAnimator = ObjectAnimator.ofFloat(this, floatProperty, (if (isChecked) 1f else 0f)).apply {
        duration = resources.getInteger(R.integer.animationDuration).toLong()
        // Auto-cancel stops an earlier animator on the same target and property when this one
        // starts, so rapid toggles do not fight each other.
        setAutoCancel(true)
        start()
      }
      colorAnimator = ObjectAnimator.ofArgb(this, colorProperty, (if (isChecked) onColor else offColor)).apply {
        duration = resources.getInteger(R.integer.animationDuration).toLong()
        setAutoCancel(true)
        start()
      }
      return
    }

    // Running animations are cancelled first so that a later frame cannot overwrite the values set
    // next.
    progressAnimator?.cancel()
    colorAnimator?.cancel()
    progress = if (checked) 1f else 0f
    currentColor = if (checked) onColor else offColor
  }
}
