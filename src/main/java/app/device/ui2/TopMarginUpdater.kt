/*
 * Function object that sets the received layout params' top margin to the fixed value.
 */
package app.device.ui2

import androidx.constraintlayout.widget.ConstraintLayout

class TopMarginUpdater(private val value: Int) : (ConstraintLayout.LayoutParams) -> Unit {
    override fun invoke(p: ConstraintLayout.LayoutParams) {
        p.topMargin = value
    }
}
