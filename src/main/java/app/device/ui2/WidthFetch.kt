/*
 * Function object that returns the width of the given constraint layout params.
 */
package app.device.ui2

import androidx.constraintlayout.widget.ConstraintLayout

object WidthFetch : (ConstraintLayout.LayoutParams) -> Int {
    override fun invoke(p: ConstraintLayout.LayoutParams): Int = p.width
}
