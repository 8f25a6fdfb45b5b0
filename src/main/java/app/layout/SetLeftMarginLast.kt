/*
 * Function object that writes its fixed value into the layout params' left margin only.
 */
package app.layout

import androidx.constraintlayout.widget.ConstraintLayout

class SetLeftMarginLast(val value: Int) : (ConstraintLayout.LayoutParams) -> Unit {
    override fun invoke(lp: ConstraintLayout.LayoutParams) {
        lp.leftMargin = value
    }
}
