/*
 * Returns the leftMargin field of the given ConstraintLayout layout params, unchanged.
 */
package app.layout

import androidx.constraintlayout.widget.ConstraintLayout

object GetLeftMargin : (ConstraintLayout.LayoutParams) -> Int {
    override fun invoke(lp: ConstraintLayout.LayoutParams): Int {
        return lp.leftMargin
    }
}
