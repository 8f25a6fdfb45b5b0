/*
 * Shows one noise-control mode as an icon and a caption, and tints both with a selected colour or
 * a fixed unselected colour. Setting mode, leakthroughBoosterProgress or the selected state each
 * leads to updateAppearance. That method redraws everything from the current fields, so the order
 * of those assignments does not matter.
 */
package com.dorrotia.controlapp.forge.soundeffect

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.forge.EqualizerController.AncMode
import androidx.core.graphics.ColorUtils
import androidx.core.widget.ImageViewCompat

class ForgeLeakthroughModeButton(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    val modeImageView: ImageView
    /**
     * Starts as gold, the same colour the booster setter gives for a progress of 0.
     * updateAppearance uses it only while the button is selected.
     */
    var selectedColor = resources.getColor(R.color.gold, null)
    val modeTextView: TextView

    var mode: AncMode? = null
        set(value) {
            field = value
            updateAppearance()
        }

    /**
     * The value is the blend ratio between gold and fire: 0 gives gold, 1 gives fire, and 0.5 puts
     * each ARGB channel halfway between them. The new colour shows at once only if the button is
     * selected.
     */
    var leakthroughBoosterProgress = 0f
        set(value) {
            field = value
            selectedColor = ColorUtils.blendARGB(
                resources.getColor(R.color.gold, null),
                resources.getColor(R.color.fire, null),
                value
            )
            updateAppearance()
        }

    init {
        View.inflate(context, R.layout.view_button_forge_leakthrough_mode, this)
        modeImageView = findViewById(R.id.modeImageView)
        modeTextView = findViewById(R.id.modeTextView)
        // mode is still null here, so this call clears the icon and caption and applies the
        // unselected tint.
        updateAppearance()
    }

    fun updateAppearance() {
        // Copied to a local so the null check smart-casts it. Both when blocks cover every AncMode
        // value without an else branch.
        val mode = this.mode

        if (mode != null) {
            modeImageView.setImageResource(when (mode) {
                AncMode.COMFORT -> R.drawable.ic_leakthrough_comfort
                AncMode.BALANCED -> R.drawable.ic_leakthrough_balanced
                AncMode.VOCAL -> R.drawable.ic_leakthrough_vocal
                AncMode.EXERCISE -> R.drawable.ic_leakthrough_exercise
                AncMode.TRAFFIC -> R.drawable.ic_leakthrough_traffic
            })
            modeTextView.text = context.getString(when (mode) {
                AncMode.COMFORT -> R.string.sound_noise_mode_comfort
                AncMode.BALANCED -> R.string.leakthrough_mode_balanced
                AncMode.VOCAL -> R.string.leakthrough_mode_vocal
                AncMode.EXERCISE -> R.string.leakthrough_mode_exercise
                AncMode.TRAFFIC -> R.string.sound_noise_mode_traffic
            })
        }
        else {
            modeImageView.setImageDrawable(null)
            modeTextView.text = null
        }

        // The icon tint and the text colour always come from this single value, so they always
        // match.
        val color = when {
            isSelected -> selectedColor
            else -> 0xFFDFDFDF.toInt()
        }

        ImageViewCompat.setImageTintList(modeImageView, ColorStateList.valueOf(color))
        modeTextView.setTextColor(color)
    }

    /**
     * Overridden so that selection changes from a parent or from code also recolour the button.
     * super runs first so updateAppearance reads the new isSelected.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        updateAppearance()
    }
}
