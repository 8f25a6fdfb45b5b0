/*
 * Writes the margin fixed at construction into the topMargin field of any params passed in.
 */
package app.layout

import androidx.constraintlayout.widget.ConstraintLayout

class SetTopMargin(
    private val margin: Int,
) : (ConstraintLayout.LayoutParams) -> Unit {
    override fun invoke(lp: ConstraintLayout.LayoutParams) {
        lp.topMargin = margin
    }
}
