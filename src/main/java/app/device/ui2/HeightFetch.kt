/*
 * Function object that returns the height of the given constraint layout params.
 */
package app.device.ui2

import androidx.constraintlayout.widget.ConstraintLayout

object HeightFetch : (ConstraintLayout.LayoutParams) -> Int {
    override fun invoke(p: ConstraintLayout.LayoutParams): Int = p.height
}
