/*
 * Ties each constant to a color resource and resolves it through the given Context.
 */
package ui.dialogs

import android.content.Context
import com.dorrotia.controlapp.R

enum class ThemeColor(private val colorId: Int) {
    AERO2(R.color.aero2Fire), VOCA(R.color.gold);
    fun color(context: Context): Int {
        return context.getColor(colorId)

    }
}
