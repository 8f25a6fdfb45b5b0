/*
 * Returns the height field of the given ConstraintLayout layout params, unchanged.
 */
package app.layout

import androidx.constraintlayout.widget.ConstraintLayout

object GetHeight2 : (ConstraintLayout.LayoutParams) -> Int {
    override fun invoke(lp: ConstraintLayout.LayoutParams): Int {
        return lp.height
    }
}
