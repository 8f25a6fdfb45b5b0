/*
 * Function object that sets the received layout params' left margin to the fixed value.
 */
package app.device.ui2

import androidx.constraintlayout.widget.ConstraintLayout

class LeftMarginUpdater(private val value: Int) : (ConstraintLayout.LayoutParams) -> Unit {
    override fun invoke(p: ConstraintLayout.LayoutParams) {
        p.leftMargin = value
    }
}
