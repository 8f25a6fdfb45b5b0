/*
 * Reads the device's native output sample rate and frames-per-buffer from AudioManager and passes
 * both values to a native function.
 */
package com.dorrotia.controlapp.audio

import android.content.Context
import android.media.AudioManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

object AudioUtil : CoroutineScope by MainScope() {
    // Hands the device's native output sample rate and burst size to the native audio engine
    @JvmStatic
    fun applyDefaultStreamValues(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val sampleRateStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
        // toInt throws if the property comes back null or is not a number, and nothing here
        // catches that.
        val sampleRate = sampleRateStr.toInt()
        val framesPerBurstStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
        val framesPerBurst = framesPerBurstStr.toInt()

        native_setDefaultStreamValues(sampleRate, framesPerBurst)
    }

    /**
     * Calling this external function needs its native library to be loaded first; otherwise the
     * JVM throws UnsatisfiedLinkError.
     */
    private external fun native_setDefaultStreamValues(defaultSampleRate: Int, defaultFrameCount: Int)
}
