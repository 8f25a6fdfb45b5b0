package app.audio

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

/**
 * The run-in timer of the Flutter screens (written for the build: RunInPlugin creates it and
 * RunInService drives it, but the first commit holds no file of it). progress is the time left in
 * seconds, an hour at most, kept as "run_in_progress" in the "data" preferences; while running,
 * tick takes a second off it each second, as ForgeRunInHolder's tick does for the Forge screens,
 * and the run-in track plays in a loop.
 */
class RunInState(val context: Context) {
    var progress: Int = context.getSharedPreferences("data", Context.MODE_PRIVATE).getInt("run_in_progress", 3600)
    var running = false
    val handler = Handler(Looper.getMainLooper())
    /** The tick that is queued on handler, so that stopping can remove it. */
    var pendingTick: Runnable? = null
    /** Told after every change of progress or running. */
    var onStatusChanged: (() -> Unit)? = null
    /** Told of each action ("play", "pause", "reset"). */
    var onAction: ((String) -> Unit)? = null
    private var player: MediaPlayer? = null

    /**
     * At zero the track stops and the run-in is no longer running; before that the next tick is
     * queued a second later.
     */
    val tick: Runnable = object : Runnable {
        override fun run() {
            if (progress <= 0) return
            progress -= 1
            context.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putInt("run_in_progress", progress).apply()
            if (progress == 0) {
                pendingTick = null
                stopPlayback()
                running = false
            } else {
                pendingTick = this
                handler.postDelayed(this, 1000)
            }
            onStatusChanged?.invoke()
        }
    }

    /** Starts the looping track, or resumes it after stopPlayback. */
    fun startPlayback() {
        val current = player
        if (current != null) {
            current.start()
            return
        }
        // The same track as RunInPlugin's first asset; the asset must be stored uncompressed.
        val afd = context.assets.openFd("XRound V1-1 loop test long_minus_3dB.wav")
        player = MediaPlayer().apply {
            setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            prepare()
            isLooping = true
            start()
        }
    }

    /** Pauses the track; startPlayback goes on from there. */
    fun stopPlayback() {
        player?.pause()
    }
}
