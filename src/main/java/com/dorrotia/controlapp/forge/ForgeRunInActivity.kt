/*
 * Runs a run-in screen: a progress ring and a play/pause button mirror the state held by the app's
 * forge client, and a swirl image is drawn through a scaled and rotated matrix. onCreate takes the
 * controller and client from the App and finishes at once if either is missing. While the screen
 * is started, the client's onPaused callback points here, so pause changes refresh the controls.
 * updateControls keeps one tick runnable posted only while the run-in is running, and a controller
 * state change closes the screen.
 */
package com.dorrotia.controlapp.forge

import android.graphics.Matrix
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import app.rennorio.internal.DelayedAction
import app.bud.control.ActionRunnable
import app.forge.RunInPlayClickListener
import app.forge.RunInResetClickListener
import com.dorrotia.controlapp.App
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.forge.ui.ForgeRunInProgressView
import app.tasks.BaseActivity

class ForgeRunInActivity : BaseActivity() {
    lateinit var swirlImageView: ImageView
    lateinit var progressView: ForgeRunInProgressView
    lateinit var startPauseButton: ImageButton
    lateinit var runInHolder: ForgeRunInHolder
    lateinit var device: EqualizerController

    val initialAngle = -1f
    var rotationAngle = 0f
    val handler = Handler(Looper.getMainLooper())
    /**
     * Set when updateControls posts tickRunnable and cleared when it cancels it; while set, no
     * second post is made.
     */
    var pendingTick: ActionRunnable? = null

    val tickRunnable = ActionRunnable(3, this)

    /**
     * Kept in a field so onStop can recognise it by identity.
     */
    private val pausedListener = {
        updateControls()
    }

    val deviceListener = object : EqualizerController.EventListener {
        override fun onEvent(event: EqualizerController.ControllerEvent) {
            if (event == EqualizerController.ControllerEvent.STATE_CHANGED) {
                finish()
            }
        }
    }

    fun updateControls() {
        // Example: duration 600 and remaining 450 give a ring from 600 with value 150, the seconds
        // already elapsed.
        progressView.fromValue = runInHolder.durationSeconds
        progressView.value = runInHolder.durationSeconds - runInHolder.remainingSeconds
        startPauseButton.setImageResource(if (runInHolder.running) R.drawable.ic_circle_pause else R.drawable.ic_circle_play)

        if (runInHolder.running) {
            if (pendingTick == null) {
                pendingTick = tickRunnable
                handler.postDelayed(tickRunnable, 10)
            }
        } else {
            pendingTick?.let {
                handler.removeCallbacks(it)
                pendingTick = null
            }
        }
    }

    fun rotateSwirl() {
        val matrix = Matrix()
        // Fits the drawable to the view width, e.g. a 600 px drawable in a 300 px view gives 0.5;
        // rotation is then applied around the view centre.
        val scale = swirlImageView.width.toFloat() / swirlImageView.drawable.intrinsicWidth
        matrix.postScale(scale, scale)
        matrix.postRotate(rotationAngle, swirlImageView.width / 2f, swirlImageView.height / 2f)
        swirlImageView.imageMatrix = matrix
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forge_run_in)

        val device = (application as App).forgeDevice
        if (device == null) {
            finish()
            return
        }
        this.device = device
        // Added before the client check, so if the screen finishes there, onDestroy still finds
        // device initialised and removes the listener.
        device.addListener(deviceListener)

        (application as App).forgeClient?.let {
            runInHolder = it
        } ?: run {
            finish()
            return
        }

        findViewById<View>(R.id.goBackButton).setOnClickListener(
            RunInResetClickListener(this, 0)
        )
        
        findViewById<View>(R.id.instructionButton).setOnClickListener(
            RunInPlayClickListener(this, 0)
        )

        swirlImageView = findViewById(R.id.swirlImageView)
        // MATRIX is the scale type under which the imageMatrix set in rotateSwirl takes effect.
        swirlImageView.scaleType = ImageView.ScaleType.MATRIX
        progressView = findViewById(R.id.progressView)
        findViewById<ImageButton>(R.id.resetButton).setOnClickListener(RunInResetClickListener(this, 1))
        startPauseButton = findViewById(R.id.startPauseButton)
        startPauseButton.setOnClickListener(RunInPlayClickListener(this, 1))

        handler.postDelayed(DelayedAction(3, this), 10)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::device.isInitialized) {
            device.removeListener(deviceListener)
        }

        pendingTick?.let {
            handler.removeCallbacks(it)
            pendingTick = null
        }
    }

    override fun onStart() {
        super.onStart()

        runInHolder.onPaused = pausedListener

        updateControls()
    }

    override fun onStop() {
        super.onStop()
        // Resets the callback only if this screen's own callback is still installed, so one set by
        // another owner is left alone.
        if (runInHolder.onPaused === pausedListener) {
            runInHolder.onPaused = {}
        }
    }
}
