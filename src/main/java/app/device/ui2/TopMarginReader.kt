/*
 * Function object that returns the top margin of the given constraint layout params.
 */
package app.device.ui2

import androidx.constraintlayout.widget.ConstraintLayout

object TopMarginReader : (ConstraintLayout.LayoutParams) -> Int {
    override fun invoke(p: ConstraintLayout.LayoutParams): Int = p.topMargin
}
