/*
 * Writes the height fixed at construction into the height field of any params passed in.
 */
package app.layout

import androidx.constraintlayout.widget.ConstraintLayout

class SetHeight22(
    private val height: Int,
) : (ConstraintLayout.LayoutParams) -> Unit {
    override fun invoke(lp: ConstraintLayout.LayoutParams) {
        lp.height = height
    }
}
