/*
 * Keeps a local countdown in step with the device timer. Timer status events set running and
 * remaining from the controller's status bytes and keep the largest value seen as initialValue in
 * shared preferences. They also start or stop a one-second Handler tick on the main looper, which
 * counts remaining down between device reports. play and stopOrReset send commands to the device.
 * A stop issued while running only completes when a later status reports the timer disabled.
 * Construction requests the status and registers the listener, and onUpdate runs after each
 * change.
 */
package com.dorrotia.controlapp.forge

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dorrotia.controlapp.api.ApiClient
import commands.DeviceAction
import commands.DeviceCommand
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import app.model.BasicDataResponse
import app.model.TimerSettingsRequest
import app.devices.DeviceStore
import app.model2.UserProfile

class ForgeCountdownHolder(
    val context: Context,
    val device: EqualizerController
) : CoroutineScope {

    /**
     * The getter reads scope when it is called, so scope can be declared below it. Coroutines
     * launched here run on MainScope.
     */
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext
    private val scope = MainScope()
    private val handler = Handler(Looper.getMainLooper())

    var running = false
    var remaining = 0
    var ticking = false
    var onUpdate: (() -> Unit)? = null
    /**
     * Loaded from the "data" preferences. The default 0 makes play return without doing anything
     * until a status reports a value.
     */
    var initialValue = context.getSharedPreferences("data", Context.MODE_PRIVATE)
        .getInt("countdown_initial_value", 0)
    /**
     * A non-null pendingTick means a tick is already scheduled. The status listener only schedules
     * a new tick when this is null, so two tick chains never run at once.
     */
    private var pendingTick: Runnable? = null
    private var stopPending = false

    fun cancelTick() {
        pendingTick?.let { handler.removeCallbacks(it) }
        pendingTick = null
    }

    // Counts the remaining time down once per second while the timer runs
    private val tickRunnable: Runnable = object : Runnable {
        override fun run() {
            // A tick that arrives after the count reached zero only clears the pending tick.
            if (remaining <= 0) {
                cancelTick()
                ticking = false
                return
            }
            // For example, remaining 3 gives 2, 1 and 0 on three successive ticks. The last tick
            // clears running and does not post again.
            remaining--
            if (remaining == 0) {
                cancelTick()
                running = false
                ticking = false
            } else {
                handler.postDelayed(this, 1000)
            }
            onUpdate?.invoke()
        }
    }

    val statusListener = object : EqualizerController.EventListener {
        override fun onEvent(event: EqualizerController.ControllerEvent) {
            if (event != EqualizerController.ControllerEvent.TIMER_STATUS_CHANGED) return
            // Byte 0 is the running flag, bytes 1 and 2 the remaining value (big-endian)
            val enabled = device.statusBytes?.let { it[0].toInt() == 1 } ?: return
            // The 0xFF masks stop a byte from being read as negative. For example, bytes 0x01,
            // 0x01, 0x2C give 1*256+44 = 300.
            val value = device.statusBytes?.let { (it[1].toInt() and 0xFF) * 256 + (it[2].toInt() and 0xFF) } ?: return

            running = enabled
            remaining = value
            // initialValue only grows. A larger reported value replaces it and is saved for later
            // sessions.
            if (initialValue < value) {
                initialValue = value
                context.getSharedPreferences("data", Context.MODE_PRIVATE)
                    .edit { putInt("countdown_initial_value", value) }
            }

            // stopPending is set by stopOrReset. When the disabled status arrives, the device is
            // sent initialValue and the local count is reset to match.
            if (stopPending && !enabled) {
                stopPending = false
                cancelTick()
                device.sendValue(initialValue)
                remaining = initialValue
            } else if (value > 0 && pendingTick == null && enabled) {
                val tick = tickRunnable
                pendingTick = tick
                handler.postDelayed(tick, 1000)
                ticking = true
            } else if (!enabled) {
                cancelTick()
            }
            onUpdate?.invoke()
        }
    }

    init {
        device.sendRequest(DeviceCommand(device.connection, 1))
        device.addListener(statusListener)
    }

    /**
     * While the timer runs, the reset waits for the device to confirm the stop. Otherwise the
     * device and the local count are reset at once.
     */
    fun stopOrReset() {
        if (running) {
            stopPending = true
            device.sendRequest(DeviceCommand(device.connection, 2))
        } else {
            device.sendValue(initialValue)
            remaining = initialValue
            onUpdate?.invoke()
        }
    }

    /**
     * For example, with initialValue 300 and remaining 0, the value 300 is sent before the start
     * command. With remaining 120 the count resumes from 120 and nothing is sent. running is not
     * set here; it changes with the next status event.
     */
    fun play() {
        if (running) return
        if (remaining == 0 && initialValue == 0) return
        if (remaining == 0 || remaining > initialValue) {
            remaining = initialValue
            device.sendValue(remaining)
        }
        device.sendRequest(DeviceAction(device.connection, 2))
        reportConfig("play")
    }

    /**
     * The profile email is used when it can be read. If the stored JSON fails to parse, the device
     * address is sent in its place.
     */
    fun reportConfig(eventType: String) {
        val profile = try {
            val json = context.getSharedPreferences("data", Context.MODE_PRIVATE)
                .getString("user", null)
            Gson().fromJson(json, UserProfile::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
        val address = device.address
        val request = TimerSettingsRequest(
            profile?.getEmail() ?: address,
            device.model?.dbName(),
            address,
            initialValue.toString(),
            remaining.toString(),
            eventType
        )
        // The request runs on the IO dispatcher and its response is not used.
        launch(Dispatchers.IO) {
            ApiClient(DeviceStore(context)).requestWithAuth(
                BasicDataResponse::class.java,
                "app_set_countdown",
                request,
                true
            )
        }
    }
}
