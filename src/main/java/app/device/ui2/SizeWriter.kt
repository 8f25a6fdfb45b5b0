/*
 * Function object that sets both width and height of the received layout params to one value.
 */
package app.device.ui2

import androidx.constraintlayout.widget.ConstraintLayout

class SizeWriter(private val value: Int) : (ConstraintLayout.LayoutParams) -> Unit {
    override fun invoke(p: ConstraintLayout.LayoutParams) {
        p.width = value
        p.height = value
    }
}
