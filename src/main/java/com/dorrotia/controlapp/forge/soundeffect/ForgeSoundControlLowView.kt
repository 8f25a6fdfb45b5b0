/*
 * Hosts a ForgeLeakthroughSwitch whose checked state mirrors the noiseControlOn flag. Clicks on
 * the switch go to a ClickDispatcher bound to this view.
 */
package com.dorrotia.controlapp.forge.soundeffect

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.listeners.ClickDispatcher
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.forge.ui.ForgeLeakthroughSwitch

class ForgeSoundControlLowView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    var onNoiseControlChangeListener: Function0<Unit>? = null
    val leakthroughSwitch: ForgeLeakthroughSwitch

    /**
     * Starts false because DEFAULT_VALUE is 0. Assigning the value it already holds returns early,
     * so the switch is touched only on a real change.
     */
    var noiseControlOn = DEFAULT_VALUE != 0
        set(value) {
            if (field == value)
                return
            else
                field = value

            leakthroughSwitch.isChecked = value
        }

    init {
        View.inflate(context, R.layout.view_forge_sound_control_low, this)
        leakthroughSwitch = findViewById(R.id.leakthroughSwitch)
        leakthroughSwitch.setOnClickListener(ClickDispatcher(13, this))
        // Syncs the switch with the initial false value, because a property initialiser does not
        // run the custom setter.
        leakthroughSwitch.isChecked = noiseControlOn
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
