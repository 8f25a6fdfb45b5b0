/*
 * Draws a vertical connector between two views inside this ConstraintLayout: a 1 dp line from 7 dp
 * below the first view's bottom edge to 7 dp above the second view's top edge, with a small filled
 * diamond at each end. Both end points come from centerOf, which works from on-screen locations,
 * so both views must already be laid out. drawConnector draws on the Canvas its caller passes in
 * and creates a new Path and Paint on every call.
 */
package app.forge

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.TypedValue
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

open class ConnectorLayout(context: Context) : ConstraintLayout(context) {

    open var contentId: Int = 0

    open fun inflateContent(layoutId: Int) {
        inflate(getContext(), layoutId, this)
    }

    fun drawDiamond(canvas: Canvas, point: PointF, lineColor: Int) {
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so half is 2 dp in pixels and the diamond is 4 dp
        // across; at density 2 that is 8 px.
        val half = TypedValue.applyDimension(1, 2f, resources.displayMetrics)
        val path = Path()
        path.moveTo(point.x, point.y - half)
        path.lineTo(point.x + half, point.y)
        path.lineTo(point.x, point.y + half)
        path.lineTo(point.x - half, point.y)
        path.close()

        val paint = Paint(1).apply {
            color = lineColor
            style = Paint.Style.FILL
        }
        canvas.drawPath(path, paint)
    }

    fun drawConnector(canvas: Canvas, p1: View, p2: View) {
        val gap = TypedValue.applyDimension(1, 7f, resources.displayMetrics)
        val centerP1 = centerOf(p1)
        val centerP2 = centerOf(p2)

        // Each end uses its view's center x, so views that are not in one column give a slanted
        // line; the line points downward only when p1 sits above p2.
        val end1 = PointF(
            centerP1.x,
            centerP1.y + p1.height / 2f + gap
        )
        val end2 = PointF(
            centerP2.x,
            centerP2.y - p2.height / 2f - gap
        )

        val lineColor = Color.argb(255, 201, 204, 209)
        val path = Path()
        path.moveTo(end1.x, end1.y)
        path.lineTo(end2.x, end2.y)

        val paint = Paint(1).apply {
            color = lineColor
            style = Paint.Style.STROKE
            strokeWidth = TypedValue.applyDimension(1, 1f, resources.displayMetrics)
        }
        canvas.drawPath(path, paint)
        drawDiamond(canvas, end1, lineColor)
        drawDiamond(canvas, end2, lineColor)
    }

    // Center of the given view in this layout's coordinates.
    fun centerOf(view: View): PointF {
        val result = PointF(
            view.width / 2f,
            view.height / 2f
        )
        // Despite the names, thisLoc gets the view's screen position and childLoc gets this
        // layout's. Their difference moves the view-local center into layout coordinates: a 40x20
        // view at screen (100, 300) in a layout at (0, 200) gives (20, 10) + (100, 100) = (120,
        // 110).
        val thisLoc = IntArray(2)
        val childLoc = IntArray(2)
        view.getLocationOnScreen(thisLoc)
        this.getLocationOnScreen(childLoc)

        result.x += (thisLoc[0] - childLoc[0])
        result.y += (thisLoc[1] - childLoc[1])
        return result
    }
}
