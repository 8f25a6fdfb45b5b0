/*
 * Inflates the wind noise layout into this ConstraintLayout at construction and keeps no state or
 * logic of its own.
 */
package com.dorrotia.controlapp.forge.soundeffect

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.dorrotia.controlapp.R

internal class ForgeSoundNoiseWindView(context: Context, attrs: AttributeSet) :
        ConstraintLayout(context, attrs) {

    init {
        View.inflate(context, R.layout.view_forge_sound_noise_wind, this)
    }

}
