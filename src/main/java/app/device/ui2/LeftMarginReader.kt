package app.device.ui2

import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Returns the left margin of a [ConstraintLayout.LayoutParams].
 */
object LeftMarginReader : (ConstraintLayout.LayoutParams) -> Int {
    /**
     * Only reads leftMargin, in pixels; the params object is left unchanged.
     */
    override fun invoke(p: ConstraintLayout.LayoutParams): Int = p.leftMargin
}
