/*
 * Shows a dropdown of the built-in equalizer presets followed by the user's custom presets from
 * equalizer. Built-in presets use tags 0 upward as indexes into Equalizer2.presetNames, and custom
 * ones use -1, -2 and so on. The popup and getSelectedName both rely on that mapping. setHighlight
 * switches the name text and the icon tint between gold and a fixed grey.
 */
package com.dorrotia.controlapp.forge.dropdown

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import androidx.core.widget.ImageViewCompat
import app.model2.Equalizer2
import com.dorrotia.controlapp.R
import popup.PresetPopupBinder
import dropdown.DropdownButton
import dropdown.DropdownButtonPopup

class ForgeEqualizerPresetDropdownButton(context: Context, attrs: AttributeSet) :
    DropdownButton(context, attrs) {
    companion object {
        const val DEFAULT_TAG = 0
    }
    lateinit var equalizer: Equalizer2

    override fun getLayout() = R.layout.view_dropdown_button_forge_equalizer_preset

    // Negative tags select user presets, the others select built-in presets.
    override fun getSelectedName(): String =
        if (selectedTag < 0) equalizer.getCustomNames(context)[-1 - selectedTag]
            else context.getString(Equalizer2.presetNames[selectedTag])

    override fun createPopup(): DropdownButtonPopup {
        val presetNames = equalizer.getCustomNames(context)
        // Items and tags line up by position; for example, four presets and two custom names give
        // the tags 0, 1, 2, 3, -1, -2.
        val items = Equalizer2.presetNames.map { context.getString(it) } + presetNames
        return DropdownButtonPopup.create(this, R.layout.popup_dropdown_forge_equalizer_preset, PresetPopupBinder(
            this, items,
            (Equalizer2.presetNames.indices + presetNames.indices.map { -1 - it })
        ))
    }

    fun setHighlight(highlight: Boolean) {
        // When not highlighted, the color is an opaque grey with each channel at 146.
        val color = if (highlight) context.getColor(R.color.gold) else Color.argb(255, 146, 146, 146)
        nameTextView.setTextColor(color)
        ImageViewCompat.setImageTintList(findViewById(R.id.iconImageView), ColorStateList.valueOf(color))
    }
}
