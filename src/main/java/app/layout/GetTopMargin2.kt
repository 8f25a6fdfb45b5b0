/*
 * Returns the topMargin field of the given ConstraintLayout layout params, unchanged.
 */
package app.layout

import androidx.constraintlayout.widget.ConstraintLayout

object GetTopMargin2 : (ConstraintLayout.LayoutParams) -> Int {
    override fun invoke(lp: ConstraintLayout.LayoutParams): Int {
        return lp.topMargin
    }
}
