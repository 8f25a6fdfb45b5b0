/*
 * Presents a choice between comfort and traffic noise modes as two buttons, plus a mode name, a
 * description and two cross-fading images. Clicking a button sets the mode, and the mode's setter
 * refreshes every mode-dependent view and then notifies the listener. A separate booster progress
 * value is passed to both buttons and drives the text colour and the image cross-fade. Two
 * internal helpers rewrite layout constraints and heights at runtime. All views are looked up in
 * init, so every property here depends on that lookup having run.
 */
package com.dorrotia.controlapp.forge.soundeffect

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.forge.EqualizerController.AncMode

import androidx.core.graphics.ColorUtils

import ui.listeners.NoiseModeLayoutListener

class ForgeSoundNoiseModeView(context: Context, attrs: AttributeSet):
    ConstraintLayout(context, attrs) {

    private lateinit var rootView: ConstraintLayout
    lateinit var titleTextView: TextView
    lateinit var buttonGroup: ConstraintLayout
    private lateinit var comfortModeButton: ForgeLeakthroughModeButton
    private lateinit var trafficModeButton: ForgeLeakthroughModeButton
    lateinit var modeNameTextView: TextView
    private lateinit var modeDescriptionTextView: TextView
    lateinit var modeImageView1: ImageView
    lateinit var modeImageView2: ImageView

    private lateinit var modeButtons: List<ForgeLeakthroughModeButton>

    var mode: AncMode? = null
        set(value) {
            // Assigning the current value again does nothing, so the views are not refreshed and
            // the listener is not called for repeated clicks.
            if (value == field) return
            field = value
            refreshModeViews()
            // The listener runs after the refresh, so it already sees the updated views.
            onModeChangeListener?.invoke()
        }

    /**
     * Both images are driven by this value: at 0.25, image 1 has alpha 0.75 and image 2 has alpha
     * 0.25, so their alphas always add up to 1.
     */
    var leakthroughBoosterProgress = 0f
        set(value) {
            field = value
            modeButtons.forEach { it.leakthroughBoosterProgress = value }
            // Blends from gold to fire as the booster progress grows
            val color = ColorUtils
                .blendARGB(resources.getColor(R.color.gold, null), resources.getColor(R.color.fire, null), value)
            modeNameTextView.setTextColor(color)
            modeImageView1.alpha = 1f - value
            modeImageView2.alpha = value
        }

    /**
     * Invoked when the current mode changes.
     */
    var onModeChangeListener: (() -> Unit)? = null

    init {
        View.inflate(context, R.layout.view_forge_sound_noise_mode, this)

        rootView = findViewById(R.id.rootView)
        titleTextView = findViewById(R.id.titleTextView)
        buttonGroup = findViewById(R.id.buttonGroup)
        // Each button's mode is set here because the click handler reads it back to decide the new
        // mode.
        comfortModeButton = findViewById<ForgeLeakthroughModeButton>(R.id.comfortModeButton).apply {
            mode = AncMode.COMFORT
        }
        trafficModeButton = findViewById<ForgeLeakthroughModeButton>(R.id.trafficModeButton).apply {
            mode = AncMode.TRAFFIC
        }
        modeButtons = listOf(comfortModeButton, trafficModeButton)
        modeButtons.forEach { modeButton ->
            modeButton.setOnClickListener {
                val buttonMode = modeButton.mode
                // A button without a mode is ignored. Reselecting the current mode is also dropped
                // by the setter's equality check.
                if ((buttonMode == mode && onModeChangeListener == null) || buttonMode == null) return@setOnClickListener
                mode = buttonMode
            }
        }
        modeNameTextView = findViewById(R.id.modeNameTextView)
        modeDescriptionTextView = findViewById(R.id.modeDescriptionTextView)
        modeImageView1 = findViewById(R.id.modeImageView1)
        modeImageView2 = findViewById(R.id.modeImageView2)
        // This runs only after every view has been found because it writes to all of them; while
        // mode is still null it clears them.
        refreshModeViews()

        viewTreeObserver.addOnGlobalLayoutListener(NoiseModeLayoutListener(this))
    }

    /**
     * The same value is used unchanged as the margin for both connections, so the gap above the
     * button group equals the gap below it.
     */
    internal fun updateButtonGroupConstraints(dp: Int) {
        val constraintSet = ConstraintSet()
        // Cloning keeps every existing constraint, so only the two connections below are replaced
        // when the set is applied.
        constraintSet.clone(rootView)
        constraintSet.connect(
            R.id.buttonGroup,
            ConstraintSet.TOP,
            R.id.titleTextView,
            ConstraintSet.BOTTOM,
            dp
        )
        constraintSet.connect(
            R.id.modeNameTextView,
            ConstraintSet.TOP,
            R.id.buttonGroup,
            ConstraintSet.BOTTOM,
            dp
        )
        constraintSet.applyTo(rootView)
    }

    internal fun setViewHeight(view: View, height: Int) {
        // The cast requires the view to be a direct child of a ConstraintLayout, or it throws.
        // Reassigning layoutParams makes the new height take effect.
        view.layoutParams = (view.layoutParams as ConstraintLayout.LayoutParams)
            .apply { this.height = height }
    }

    private fun refreshModeViews() {
        // The local copy allows a smart cast from the mutable property.
        val mode = mode
        if (mode != null) {
            // Only the button whose mode matches is selected, and the other is cleared.
            modeButtons.forEach { button -> button.isSelected = (mode == button.mode) }
            modeNameTextView.text = context.getString(
                when (mode) {
                    // Any mode other than TRAFFIC falls back to the comfort strings and images.
                    AncMode.TRAFFIC -> R.string.sound_noise_mode_traffic
                    else -> R.string.sound_noise_mode_comfort
                }
            )
            modeDescriptionTextView.text = context.getString(
                when (mode) {
                    AncMode.TRAFFIC -> R.string.instruction_sound_noise_mode_traffic
                    else -> R.string.instruction_sound_noise_mode_comfort
                }
            )
            modeImageView1.setImageResource(when (mode) {
                AncMode.TRAFFIC -> 2131165662
                else -> 2131165658
            })
            modeImageView2.setImageResource(when (mode) {
                AncMode.TRAFFIC -> 2131165663
                else -> 2131165659
            })
        } else {
            // A null mode deselects both buttons and blanks the texts and images.
            modeButtons.forEach { button -> button.isSelected = false }
            modeNameTextView.text = null
            modeDescriptionTextView.text = null
            modeImageView1.setImageDrawable(null)
            modeImageView2.setImageDrawable(null)
        }
    }

    companion object {
        const val DEFAULT_INT = 0
    }

}
