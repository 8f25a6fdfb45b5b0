/*
 * Lets the user pick one of three leakthrough modes and shows that mode's name, description and a
 * pair of stacked images. Clicking a ForgeLeakthroughModeButton assigns mode; its setter calls
 * refreshMode to update the selection, texts and images, then notifies onModeChangeListener.
 * leakthroughBoosterProgress is passed to every button, crossfades the two images and recolours
 * the mode name. After the first layout pass, the vertical gaps around the button group are set to
 * the title's measured height.
 */
package com.dorrotia.controlapp.forge.soundeffect

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.forge.EqualizerController.AncMode
import androidx.core.graphics.ColorUtils

class ForgeSoundLeakthroughView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    var onModeChangeListener: Function0<Unit>? = null
    /**
     * applySpacing edits this layout's constraints by view id, so buttonGroup, titleTextView and
     * modeNameTextView must be its direct children.
     */
    private val rootView: ConstraintLayout
    val titleTextView: TextView
    val buttonGroup: ConstraintLayout
    /**
     * The list order affects only iteration; selection is decided by each button's mode, not by
     * its position.
     */
    val modeButtons: List<ForgeLeakthroughModeButton>
    val balancedModeButton: ForgeLeakthroughModeButton
    val vocalModeButton: ForgeLeakthroughModeButton
    val exerciseModeButton: ForgeLeakthroughModeButton
    val modeNameTextView: TextView
    val modeDescriptionTextView: TextView
    val modeImageView1: ImageView
    val modeImageView2: ImageView

    /**
     * Assigning the current value returns before refreshMode and the listener, so re-clicking the
     * selected button does not fire onModeChangeListener. Any other assignment, from a click or
     * from code, fires the listener after the views are updated.
     */
    var mode: AncMode? = null
        set(value) {
            if (value == field) {
                return
            }

            field = value
            refreshMode()

            onModeChangeListener?.invoke()
        }

    /**
     * Unlike mode, this has no equality check and always reapplies. For example, 0.25 gives image
     * 1 alpha 0.75 and image 2 alpha 0.25, and a name colour a quarter of the way from gold to
     * fire.
     */
    var leakthroughBoosterProgress = 0f
        set(value) {
            field = value
            for (button in modeButtons) {
                button.leakthroughBoosterProgress = value
            }

            val color = ColorUtils.blendARGB(
                resources.getColor(R.color.gold, null),
                resources.getColor(R.color.fire, null),
                value
            )

            modeNameTextView.setTextColor(color)
            modeImageView1.alpha = 1f - value
            modeImageView2.alpha = value
        }

    init {
        View.inflate(context, R.layout.view_forge_sound_leakthrough, this)
        rootView = findViewById(R.id.rootView)
        titleTextView = findViewById(R.id.titleTextView)
        buttonGroup = findViewById(R.id.buttonGroup)
        balancedModeButton = findViewById(R.id.balancedModeButton)
        balancedModeButton.mode = AncMode.BALANCED
        vocalModeButton = findViewById(R.id.vocalModeButton)
        vocalModeButton.mode = AncMode.VOCAL
        exerciseModeButton = findViewById(R.id.exerciseModeButton)
        exerciseModeButton.mode = AncMode.EXERCISE
        modeButtons = listOf(balancedModeButton, vocalModeButton, exerciseModeButton)
        // Each click copies that button's preset mode into mode, going through the setter.
        for (button in modeButtons) {
            button.setOnClickListener {
                mode = button.mode
            }
        }
        modeNameTextView = findViewById(R.id.modeNameTextView)
        modeDescriptionTextView = findViewById(R.id.modeDescriptionTextView)
        modeImageView1 = findViewById(R.id.modeImageView1)
        modeImageView2 = findViewById(R.id.modeImageView2)

        // mode is null at this point, so every button starts unselected and the texts and images
        // are cleared.
        refreshMode()

        // The title's height is known only after layout. The listener removes itself on its first
        // call, so spacing is applied at most once, and it is skipped if the title's height is
        // zero at that moment.
        viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewTreeObserver.removeOnGlobalLayoutListener(this)

                if (titleTextView.height > 0) {
                    applySpacing(titleTextView.height)
                }
            }
        })
    }

    /**
     * Sets both vertical gaps, title to button group and button group to mode name, to spacing
     * pixels. Cloning the current constraints first keeps every other connection intact.
     */
    fun applySpacing(spacing: Int) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(rootView)
        constraintSet.connect(R.id.buttonGroup, ConstraintSet.TOP, R.id.titleTextView, ConstraintSet.BOTTOM, spacing)
        constraintSet.connect(R.id.modeNameTextView, ConstraintSet.TOP, R.id.buttonGroup, ConstraintSet.BOTTOM, spacing)
        constraintSet.applyTo(rootView)
    }

    /**
     * Throws ClassCastException if the view's layout params are not ConstraintLayout params.
     * Reassigning the params makes the view lay out again with the new height.
     */
    fun setViewHeight(view: View, height: Int) {
        (view.layoutParams as ConstraintLayout.LayoutParams).let {
            it.height = height
            view.layoutParams = it
        }
    }

    fun refreshMode() {
        val mode = this.mode

        // AncMode also has COMFORT and TRAFFIC, which have no button here. Those values leave
        // every button unselected and fall back to the balanced texts and images through the else
        // branches.
        if (mode != null) {
            for (button in modeButtons) {
                // Assigning isSelected runs each button's setSelected override, which redraws it
                // with the selected or unselected tint.
                button.isSelected = button.mode == mode
            }

            modeNameTextView.text = context.getString(when (mode) {
                AncMode.BALANCED -> R.string.leakthrough_mode_balanced
                AncMode.VOCAL -> R.string.leakthrough_mode_vocal
                AncMode.EXERCISE -> R.string.leakthrough_mode_exercise
                else -> R.string.leakthrough_mode_balanced
            })

            modeDescriptionTextView.text = context.getString(when (mode) {
                AncMode.BALANCED -> R.string.instruction_leakthrough_mode_balanced
                AncMode.VOCAL -> R.string.instruction_leakthrough_mode_vocal
                AncMode.EXERCISE -> R.string.instruction_leakthrough_mode_exercise
                else -> R.string.instruction_leakthrough_mode_balanced
            })

            // Each mode maps to two image resources, which are the pair crossfaded by
            // leakthroughBoosterProgress.
            modeImageView1.setImageResource(when (mode) {
                AncMode.BALANCED -> 2131165656
                AncMode.VOCAL -> 2131165664
                AncMode.EXERCISE -> 2131165660
                else -> 2131165656
            })

            modeImageView2.setImageResource(when (mode) {
                AncMode.BALANCED -> 2131165657
                AncMode.VOCAL -> 2131165665
                AncMode.EXERCISE -> 2131165661
                else -> 2131165657
            })
        }
        else {
            // A null mode deselects every button and clears the texts and both images.
            for (button in modeButtons) {
                button.isSelected = false
            }

            modeNameTextView.text = null
            modeDescriptionTextView.text = null
            modeImageView1.setImageDrawable(null)
            modeImageView2.setImageDrawable(null)
        }
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
