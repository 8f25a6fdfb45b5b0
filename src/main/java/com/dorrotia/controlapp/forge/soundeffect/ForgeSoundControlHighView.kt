/*
 * Wraps a ForgeLeakthroughSlider together with a noise-control label and icon. It exposes the
 * slider's value and maximum as pass-through properties and re-emits the slider's change and drag
 * events through three optional callbacks. One booster progress value drives the colour of the
 * label and icon and is also passed to the slider, so all three stay in step.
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
import com.dorrotia.controlapp.forge.ui.ForgeLeakthroughSlider
import androidx.core.graphics.ColorUtils
import androidx.core.widget.ImageViewCompat

class ForgeSoundControlHighView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    /**
     * Each callback is read at the moment its slider event fires, so it can be assigned or cleared
     * at any time after construction. While it is null, the event is ignored.
     */
    var onLeakthroughChangeListener: Function0<Unit>? = null
    var onLeakthroughStartDraggingListener: Function0<Unit>? = null
    var onLeakthroughStopDraggingListener: Function0<Unit>? = null
    val leakthroughSlider: ForgeLeakthroughSlider
    val activeNoiseControlTextView: TextView
    val activeNoiseControlImageView: ImageView

    /**
     * There is no backing field: both accessors go straight to the slider, so reads always return
     * the slider's current state.
     */
    var leakthroughValue: Int?
        set(value) { leakthroughSlider.value = value }
        get() { return leakthroughSlider.value }

    /**
     * Also delegated to the slider with no local copy.
     */
    var leakthroughMaxValue: Int?
        set(value) { leakthroughSlider.maxValue = value }
        get() { return leakthroughSlider.maxValue }

    /**
     * With a progress of 0 the label and icon are gold; with 1 they are fire. For example, 0.5
     * puts each ARGB channel halfway between the two. The slider receives the raw fraction and
     * applies its own styling.
     */
    var leakthroughBoosterProgress = 0f
        set(value) {
            field = value
            val color = ColorUtils.blendARGB(
                resources.getColor(R.color.gold, null),
                resources.getColor(R.color.fire, null),
                value
            )
            leakthroughSlider.leakthroughBoosterProgress = value
            activeNoiseControlTextView.setTextColor(color)
            ImageViewCompat.setImageTintList(activeNoiseControlImageView, ColorStateList.valueOf(color))
        }

    init {
        View.inflate(context, R.layout.view_forge_sound_control_high, this)
        leakthroughSlider = findViewById(R.id.leakthroughSlider)
        // These wrappers forward slider events to the callback properties instead of capturing
        // their current values.
        leakthroughSlider.setOnChangeListener { onLeakthroughChangeListener?.invoke() }
        leakthroughSlider.setOnStartDraggingListener { onLeakthroughStartDraggingListener?.invoke() }
        leakthroughSlider.setOnStopDraggingListener { onLeakthroughStopDraggingListener?.invoke() }
        activeNoiseControlTextView = findViewById(R.id.activeNoiseControlTextView)
        activeNoiseControlImageView = findViewById(R.id.activeNoiseControlImageView)
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
