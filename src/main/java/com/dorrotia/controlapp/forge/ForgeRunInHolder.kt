/*
 * Runs a timed run-in session that plays bundled sound files through a SoundPool and reports
 * pauses to a server. The countdown in remainingSeconds is restored from preferences at
 * construction, capped at durationSeconds and snapped to a step boundary. updateSound maps elapsed
 * time onto a repeating cycle of one segment per sound plus a gap, then starts, resumes or pauses
 * the matching stream. pause cancels the pending tick, pauses playback, clears running, calls
 * onPaused and reports the remaining time. The network request runs on the IO dispatcher inside
 * this MainScope.
 */
package com.dorrotia.controlapp.forge

import android.content.Context
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import app.rennorio.internal.DelayedAction
import app.devices.DeviceStore
import app.file.AppUtils
import app.model.RunInSettingsRequest
import app.model.UserDataResponse
import app.model2.UserProfile
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dorrotia.controlapp.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class ForgeRunInHolder(
    val context: Context,
    private val device: EqualizerController
) : CoroutineScope by MainScope() {
    val durationSeconds = 3600
    private val resourceNames = listOf("pink_noise", "white_noise", "sweep_tone")
    /**
     * These are paired by index with resourceNames and added to the loop count in updateSound.
     */
    private val volumes = listOf(1, 1, 0)
    private val stepCount = 5
    private val segmentSeconds = 180
    private val gapSeconds = 60
    var running = false
    var playing = false
        private set
    var playingIndex: Int? = null
    val handler = Handler(Looper.getMainLooper())
    var pendingTick: DelayedAction? = null
    var remainingSeconds: Int
    var onPaused: (() -> Unit)? = null
    val soundPool: SoundPool = SoundPool.Builder().build()
    /**
     * Sound IDs keep the order of resourceNames, so the same index selects a sound, its volumes
     * entry and its segment; each file descriptor is closed once its load call returns.
     */
    private val soundIds: ArrayList<Int> = resourceNames.mapTo(ArrayList(resourceNames.size)) {
        context.assets.openFd("$it.wav").run { soundPool.load(this, 1).also { close() } }
    }
    private var streamId = 0
    val tickTask = DelayedAction(4, this)

    init {
        val prefs = context.getSharedPreferences("data", Context.MODE_PRIVATE)
        // A missing key starts the countdown at the full 3600 seconds, and stored values above
        // that are capped.
        remainingSeconds = prefs.getInt("run_in_progress", durationSeconds).coerceAtMost(durationSeconds)
        // Snap the restored progress back to the start of the current step.
        remainingSeconds += (durationSeconds - remainingSeconds)
            .rem(soundIds.size.times(segmentSeconds) + gapSeconds)
            .rem(segmentSeconds)
            .rem(stepCount)
    }

    fun pause() {
        // This makes a repeated pause a no-op, so onPaused and the report fire once per run.
        if (!running)
            return
        AppUtils.abandonAudioFocus(context)
        // Removing the queued tick from the handler keeps the countdown from continuing after a
        // pause.
        pendingTick?.run { handler.removeCallbacks(this); pendingTick = null }
        pauseSound()
        running = false
        onPaused?.invoke()
        reportConfig("pause")
    }

    fun reportConfig(action: String) {
        // Malformed JSON gives a null profile, as does a missing user string, and in both cases
        // the device address is sent as the identifier.
        val profile = try { Gson().fromJson(context.getSharedPreferences("data", Context.MODE_PRIVATE).getString("user", null), UserProfile::class.java) } catch (e: JsonSyntaxException) { null }
        val deviceAddress = device.address
        val request = RunInSettingsRequest(
            profile?.email ?: deviceAddress,
            device.model?.dbName(),
            deviceAddress,
            action,
            remainingSeconds.toString()
        )
        // The request is sent on the IO dispatcher, and its response is not read.
        launch(Dispatchers.IO) {
            ApiClient(DeviceStore(context))
                .requestWithAuth(
                    UserDataResponse::class.java,
                    "app_run_in_tool",
                    request,
                    true
                )
        }
    }

    fun pauseSound() {
        // Pausing when nothing is playing, or before any stream has started, is ignored.
        if (!playing)
            return
        if (playingIndex == null)
            return
        soundPool.pause(streamId)
        playing = false
    }

    fun updateSound() {
        // This is the position within the 600-second cycle; for example, 2500 remaining is 1100
        // elapsed, which is position 500 and index 2.
        val remainingInSegment = (durationSeconds - remainingSeconds) % (soundIds.size * segmentSeconds + gapSeconds)
        val index = remainingInSegment / segmentSeconds
        // Index 3 covers positions 540 to 599, the silent gap, so playback pauses.
        if (index >= soundIds.size) {
            pauseSound()
            return
        }
        val playingIndex = playingIndex
        // The same sound as before resumes the paused stream instead of starting a new one.
        if (playingIndex != null && index == playingIndex) {
            soundPool.resume(streamId)
            playing = true
            return
        }
        if (this.playingIndex != null && index == this.playingIndex)
            return
        this.playingIndex = index
        val loopsPerSegment = segmentSeconds / stepCount
        // The returned stream ID is kept for later pause and resume calls, and the loop count is
        // volumes[index] plus 35, for example 36 for pink_noise.
        streamId = soundPool.play(
            soundIds[index],
            1f,
            1f,
            1,
            volumes[index] + loopsPerSegment - 1,
            1f
        )
        playing = true
    }
}
