/*
 * Draws a translucent grey overlay with a transparent rounded-square hole, plus a stroked corner
 * bracket at each of its four corners. onSizeChanged derives all geometry and both paints from the
 * view size and density, and onDraw only replays them. So onDraw must not run before the first
 * size change, because the lateinit fields would still be unset. Setting flavor recolours the
 * brackets and redraws.
 */
package com.dorrotia.controlapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import kotlin.math.max
import kotlin.math.min

import ui.dialogs.ThemeColor

class CameraMaskView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

  private lateinit var holeRect: RectF
  private var holeRadius: Float = 0f
  private lateinit var holePaint: Paint

  private lateinit var markPath: Path
  private lateinit var markPaint: Paint

  var flavor: ThemeColor = ThemeColor.VOCA
    set(value) {
      field = value
      if (::markPaint.isInitialized) markPaint.color = value.color(context)
      invalidate()
    }

  override fun onDraw(canvas: Canvas) {
    canvas.drawColor(Color.argb(0x80, 0x45, 0x45, 0x45))
    // CLEAR erases the grey drawn just before inside the rounded rect, which opens the hole.
    canvas.drawRoundRect(holeRect, holeRadius, holeRadius, holePaint)
    canvas.drawPath(markPath, markPaint)
  }

  override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
    val r = context.resources.displayMetrics
    val holeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300F, r)
    val holeMarginTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120F, r)
    // The 300dp square is centred horizontally and sits 120dp below the top.
    holeRect = RectF(
      (width - holeWidth) / 2,
      holeMarginTop,
      (width + holeWidth) / 2,
      holeMarginTop + holeWidth
    )
    holeRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20F, r)
    holePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.TRANSPARENT }
    holePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

    val markDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42F, r)
    val markR2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, r)
    markPath = Path()
    // One rounded corner mark per corner of the hole
    for (rx in intArrayOf(-1, 1)) for (ry in intArrayOf(-1, 1)) {
      // (x, y) is the hole corner moved inward by markR2 on both axes, so the bracket corner bends
      // around that point.
      val x = holeRect.centerX() + rx * (holeRect.width() / 2 - markR2)
      val y = holeRect.centerY() + ry * (holeRect.height() / 2 - markR2)
      markPath.moveTo(x, y - markDistance * ry)
      markPath.lineTo(x, y - markR2 * ry)
      markPath.arcTo(
        min(x, x - markR2 * rx * 2),
        min(y, y - markR2 * ry * 2),
        max(x, x - markR2 * rx * 2),
        max(y, y - markR2 * ry * 2),
        180F * ((1 - rx) / 2),
        rx * 90 * ry.toFloat(),
        false
      )
      markPath.lineTo(x - markDistance * rx, y)
    }

    val strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4F, r)
    markPaint = Paint(Paint.ANTI_ALIAS_FLAG).also { it.style = Paint.Style.STROKE }
    markPaint.strokeWidth = strokeWidth
    markPaint.color = flavor.color(context)
  }
}
