/*
 * Shows and edits a countdown kept in a ForgeCountdownHolder from the App, for a device held as an
 * EqualizerController. Two NumberPickers set minutes and seconds. Once a picker settles,
 * saveCountdown writes the total seconds to the holder, to shared preferences and to the holder's
 * device, then fires the holder's onUpdate callback. updateControls redraws the screen from the
 * holder's state and the device's gesture config. It runs on resume, after start/pause and stop
 * clicks, on BUTTON_CONFIG_CHANGED events, and through the holder callback registered from onStart
 * to onStop. A STATE_CHANGED event from the device closes the screen.
 */
package com.dorrotia.controlapp.forge

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import app.model2.GestureConfig
import app.tasks.BaseActivity
import com.dorrotia.controlapp.App
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.forge.ui.ForgeCountdownView
import commands.DeviceCommand
import app.forge.CountdownButtonClickListener
import app.forge.ForgeCountdownClickListener
import kotlin.math.min

class ForgeCountdownActivity : BaseActivity() {

    private lateinit var device: EqualizerController
    lateinit var countdownHolder: ForgeCountdownHolder

    /**
     * Added in onCreate and removed in onDestroy; events other than the two checked are ignored.
     */
    private val controlListener = object : EqualizerController.EventListener {
        override fun onEvent(event: EqualizerController.ControllerEvent) {
            if (event == EqualizerController.ControllerEvent.BUTTON_CONFIG_CHANGED) updateControls()
            else if (event == EqualizerController.ControllerEvent.STATE_CHANGED) finish()
        }
    }

    private lateinit var countdownView: ForgeCountdownView
    private lateinit var pickerGroup: View
    private lateinit var minPicker: NumberPicker
    private lateinit var secPicker: NumberPicker
    private lateinit var startPauseImageView: ImageView
    private lateinit var resetButton: ImageButton
    private lateinit var stopButton: ImageButton
    private lateinit var instructionTextView: TextView

    /**
     * Follows the minute picker's scroll state, so values passed during a fling are not saved and
     * only the settled value reaches saveCountdown.
     */
    var controlsVisible: Boolean = true
    /**
     * Plays the same role as controlsVisible, but for the seconds picker.
     */
    var resumeEnabled: Boolean = true

    /**
     * Kept as a single instance so that onStop can check by identity whether the holder's callback
     * is still this screen's, and leave alone a callback that another screen installed.
     */
    private val holderUpdate: () -> Unit = { updateControls() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forge_countdown)
        // Without a device or session held by the App, the activity finishes. The return skips the
        // rest of setup, so the later lateinit views stay unset.
        device = (application as App).forgeDevice ?: return finish()
        device.addListener(controlListener)
        countdownHolder = (application as App).forgeSession ?: return finish()

        findViewById<View>(R.id.goBackButton).setOnClickListener { finish() }
        countdownView = findViewById(R.id.countdownView)
        pickerGroup = findViewById(R.id.pickerGroup)
        minPicker = findViewById<NumberPicker>(R.id.minPicker).apply {
            minValue = 0
            maxValue = 59
            setOnValueChangedListener { _, _, _ ->
                if (controlsVisible) saveCountdown()
            }
            setOnScrollListener { _, scrollState ->
                controlsVisible = scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE
                if (controlsVisible) saveCountdown()
            }
        }
        secPicker = findViewById<NumberPicker>(R.id.secPicker).apply {
            minValue = 0
            maxValue = 59
            setOnValueChangedListener { _, _, _ ->
                if (resumeEnabled) saveCountdown()
            }
            setOnScrollListener { _, scrollState ->
                resumeEnabled = scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE
                if (resumeEnabled) saveCountdown()
            }
        }
        startPauseImageView = findViewById(R.id.startPauseImageView)
        findViewById<ImageButton>(R.id.startPauseButton).setOnClickListener {
            ForgeCountdownClickListener(this, 0).onClick(it)
            updateControls()
        }
        resetButton = findViewById<ImageButton>(R.id.resetButton).apply {
            setOnClickListener(CountdownButtonClickListener(this@ForgeCountdownActivity, 1))
        }
        stopButton = findViewById<ImageButton>(R.id.stopButton).apply {
            setOnClickListener {
                ForgeCountdownClickListener(this@ForgeCountdownActivity, 1).onClick(it)
                updateControls()
            }
        }
        instructionTextView = findViewById(R.id.instructionTextView)
        findViewById<View>(R.id.settingsButton).setOnClickListener {
            Intent(this, ForgeSettingsActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                startActivity(this)
            }
        }

        // Without device data yet, request it first; the controls are refreshed once it arrives
        if (device.fwBytes == null) device.sendRequest(DeviceCommand(device.connection, 0))
        else updateControls()
    }

    override fun onDestroy() {
        super.onDestroy()
        // onCreate can finish before device is assigned, and this check avoids reading an
        // uninitialized property.
        if (this::device.isInitialized) {
            device.removeListener(controlListener)
        }
    }

    override fun onResume() {
        super.onResume()
        updateControls()
    }

    override fun onStart() {
        super.onStart()

        countdownHolder.onUpdate = holderUpdate
    }

    override fun onStop() {
        super.onStop()
        if (countdownHolder.onUpdate === holderUpdate) countdownHolder.onUpdate = null
    }

    private fun updateControls() {
        countdownView.fromValue = countdownHolder.initialValue
        countdownView.value = countdownHolder.remaining

        // While the countdown is ticking, the pickers are locked and dimmed, and reset and stop
        // are shown only in that state.
        val editEnabled = !countdownHolder.ticking
        pickerGroup.alpha = if (editEnabled) 1f else 0.3f
        // Minutes are clamped to the picker's maximum of 59. For example, an initialValue of 3725
        // gives 62 minutes, which is shown as 59, plus 5 seconds.
        minPicker.value = min(59, countdownHolder.initialValue / 60)
        minPicker.isEnabled = editEnabled
        secPicker.value = countdownHolder.initialValue % 60
        secPicker.isEnabled = editEnabled

        // The play/pause icon follows running, which is read separately from ticking.
        startPauseImageView.setImageResource(if (countdownHolder.running) R.drawable.ic_pause_30 else R.drawable.ic_play_30)
        resetButton.alpha = if (countdownHolder.ticking) 1f else 0f
        stopButton.alpha = if (countdownHolder.ticking) 1f else 0f

        val gestureConfig = device.equalizer
        // The first gesture mapped to TOGGLE_COUNTDOWN wins. The order checked is left click
        // twice, left click thrice, left long press, then the same three on the right. A null
        // config or no match gives null.
        val stringResource = when (gestureConfig?.left2?.getClickTwice()) {
            GestureConfig.GestureAction.TOGGLE_COUNTDOWN -> R.string.instruction_countdown_gesture_left_click_twice

            else -> when (gestureConfig?.left2?.getClickThrice()) {
                GestureConfig.GestureAction.TOGGLE_COUNTDOWN -> R.string.instruction_countdown_gesture_left_click_thrice
                else -> when (gestureConfig?.left2?.getLongPress()) {
                    GestureConfig.GestureAction.TOGGLE_COUNTDOWN -> R.string.instruction_countdown_gesture_left_long_press

                    else -> when (gestureConfig?.right2?.getClickTwice()) {
                        GestureConfig.GestureAction.TOGGLE_COUNTDOWN -> R.string.instruction_countdown_gesture_right_click_twice

                        else -> when (gestureConfig?.right2?.getClickThrice()) {
                            GestureConfig.GestureAction.TOGGLE_COUNTDOWN -> R.string.instruction_countdown_gesture_right_click_thrice
                            else -> when (gestureConfig?.right2?.getLongPress()) {
                                GestureConfig.GestureAction.TOGGLE_COUNTDOWN -> R.string.instruction_countdown_gesture_right_long_press
                                else -> null
                            }
                        }
                    }
                }
            }
        }
        // A null resource clears the instruction text.
        instructionTextView.text = stringResource?.let { getString(it) }
    }

    fun saveCountdown() {
        // For example, 2 minutes and 30 seconds gives 150.
        val initialValue = 60 * minPicker.value + secPicker.value
        countdownHolder.initialValue = initialValue
        // The value is stored under "countdown_initial_value", and apply writes it asynchronously.
        countdownHolder.context.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
            .putInt("countdown_initial_value", initialValue)
            .apply()
        // remaining is reset to the full value. Then the device is sent that value and the holder
        // callback runs, which redraws this screen through holderUpdate while it is started.
        countdownHolder.remaining = initialValue
        countdownHolder.device.sendValue(initialValue)
        countdownHolder.onUpdate?.invoke()
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
