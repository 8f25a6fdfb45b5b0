/*
 * Writes the width fixed at construction into the width field of any params passed in.
 */
package app.layout

import androidx.constraintlayout.widget.ConstraintLayout

class SetWidth2(
    private val width: Int,
) : (ConstraintLayout.LayoutParams) -> Unit {
    override fun invoke(lp: ConstraintLayout.LayoutParams) {
        lp.width = width
    }
}
