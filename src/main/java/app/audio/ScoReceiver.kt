package app.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

/**
 * Waits for Bluetooth SCO to reach the state that RunInPlugin asked for, then unregisters itself
 * and runs the callback once (written for the build: RunInPlugin registers it, but the first commit
 * holds no file of it). The sticky state that registration delivers at once is skipped; an error
 * state also ends the wait.
 */
class ScoReceiver(
    private val context: Context,
    private val callback: () -> Unit,
    private val on: Boolean
) : BroadcastReceiver() {

    override fun onReceive(receiverContext: Context?, intent: Intent?) {
        if (intent == null || isInitialStickyBroadcast) return
        val state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR)
        val wanted = if (on) AudioManager.SCO_AUDIO_STATE_CONNECTED else AudioManager.SCO_AUDIO_STATE_DISCONNECTED
        if (state != wanted && state != AudioManager.SCO_AUDIO_STATE_ERROR) return
        context.unregisterReceiver(this)
        callback()
    }
}
