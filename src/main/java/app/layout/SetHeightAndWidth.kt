/*
 * Function object that writes one fixed value into both width and height, making the view square.
 */
package app.layout

import androidx.constraintlayout.widget.ConstraintLayout

class SetHeightAndWidth(val value: Int) : (ConstraintLayout.LayoutParams) -> Unit {
    override fun invoke(lp: ConstraintLayout.LayoutParams) {
        lp.width = value
        lp.height = value
    }
}
