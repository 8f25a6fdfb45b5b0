/*
 * Function object that writes its fixed value into the layout params' height.
 */
package app.layout

import androidx.constraintlayout.widget.ConstraintLayout

class SetHeight(val value: Int) : (ConstraintLayout.LayoutParams) -> Unit {
    override fun invoke(lp: ConstraintLayout.LayoutParams) {
        lp.height = value
    }
}
