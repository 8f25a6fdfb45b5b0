/*
 * Function object that reads the width from ConstraintLayout layout params.
 */
package app.layout

import androidx.constraintlayout.widget.ConstraintLayout

object GetWidth : (ConstraintLayout.LayoutParams) -> Int {
    override fun invoke(lp: ConstraintLayout.LayoutParams) = lp.width
}
