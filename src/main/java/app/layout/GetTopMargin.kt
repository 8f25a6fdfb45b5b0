/*
 * Function object that reads the top margin from ConstraintLayout layout params.
 */
package app.layout

import androidx.constraintlayout.widget.ConstraintLayout

object GetTopMargin : (ConstraintLayout.LayoutParams) -> Int {
    override fun invoke(lp: ConstraintLayout.LayoutParams) = lp.topMargin
}
