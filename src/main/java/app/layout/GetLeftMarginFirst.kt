/*
 * Function object that reads the left margin from ConstraintLayout layout params.
 */
package app.layout

import androidx.constraintlayout.widget.ConstraintLayout

object GetLeftMarginFirst : (ConstraintLayout.LayoutParams) -> Int {
    override fun invoke(lp: ConstraintLayout.LayoutParams) = lp.leftMargin
}
