/*
 * Function object that reads the height from ConstraintLayout layout params.
 */
package app.layout

import androidx.constraintlayout.widget.ConstraintLayout

object GetHeight : (ConstraintLayout.LayoutParams) -> Int {
    override fun invoke(lp: ConstraintLayout.LayoutParams) = lp.height
}
