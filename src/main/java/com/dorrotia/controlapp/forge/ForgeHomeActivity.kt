/*
 * Runs the home screen for the earbud device held in App.forgeDevice, and closes at once when
 * there is none. onCreate wires the views, the menu, the countdown and run-in holders and a device
 * listener. updateControls redraws every panel from the device and holders, and is called from
 * onStart, from device events and from holder callbacks. onStart and onStop attach and detach
 * those callbacks. onResume can send a one-shot firmware request that opens the update screen. The
 * updatePending and updateStarted flags carry that request across the lifecycle.
 */
package com.dorrotia.controlapp.forge

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.dorrotia.controlapp.App
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.forge.EqualizerController.ControllerEvent
import com.dorrotia.controlapp.forge.EqualizerController.EarPart
import com.dorrotia.controlapp.forge.EqualizerController.EarPart.LEFT
import com.dorrotia.controlapp.forge.EqualizerController.EarPart.RIGHT
import com.dorrotia.controlapp.forge.EqualizerController.DeviceModel.HIGH_LEVEL_BLACK
import com.dorrotia.controlapp.forge.EqualizerController.DeviceModel.HIGH_LEVEL_BLUE
import com.dorrotia.controlapp.forge.EqualizerController.DeviceModel.HIGH_LEVEL_RED
import com.dorrotia.controlapp.forge.EqualizerController.DeviceModel.HIGH_LEVEL_WHITE
import com.dorrotia.controlapp.forge.EqualizerController.DeviceModel.LOW_LEVEL_BLACK
import com.dorrotia.controlapp.forge.EqualizerController.DeviceModel.LOW_LEVEL_WHITE
import com.dorrotia.controlapp.forge.panel.ForgeCountdownPanel
import com.dorrotia.controlapp.forge.panel.ForgeEqualizerPanel
import com.dorrotia.controlapp.forge.panel.ForgeRunInPanel
import com.dorrotia.controlapp.forge.panel.ForgeSoundEffectPanel

import ui.dialogs.DeleteAccountRunner
import app.model.DeviceVersionRequest
import app.model.FirmwareResponse
import app.model2.DeviceSettings
import app.model2.Equalizer2
import app.model2.GestureConfig
import app.devices.DeviceStore
import app.file.AppUtils.checkForUpdate
import app.file.AppUtils.compareVersions
import app.file.AppUtils.copyAppInfo
import app.file.AppUtils.doublesToBytes
import app.file.AppUtils.getDrawableOrNull
import app.forge.ForgeHomeClickListener
import app.forge.ForgeHomeNavClickListener

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class ForgeHomeActivity: AppCompatActivity(), LeftMenuView.MenuListener {

    /**
     * A STATE_CHANGED event closes the screen, the five status events redraw the controls, and
     * every other event is ignored.
     */
    private val deviceListener = object: EqualizerController.EventListener {
        override fun onEvent(event: ControllerEvent) {
            when(event) {
                ControllerEvent.STATE_CHANGED -> finish()
                ControllerEvent.CONNECTION_STATUS_CHANGED,
                ControllerEvent.BATTERY_LEVELS_CHANGED,
                ControllerEvent.ANC_VALUE_CHANGED,
                ControllerEvent.LEAKTHROUGH_MODE_CHANGED,
                ControllerEvent.LEAKTHROUGH_ON_OFF_CHANGED -> updateControls()
                else -> Unit
            }
        }
    }

    private lateinit var device: EqualizerController
    private lateinit var deviceLeftImageView: ImageView
    private lateinit var deviceRightImageView: ImageView
    private lateinit var deviceDisplayNameTextView: TextView
    private lateinit var equalizerPanel: ForgeEqualizerPanel
    private lateinit var soundEffectPanel: ForgeSoundEffectPanel
    private lateinit var countdownPanel: ForgeCountdownPanel
    private lateinit var runInPanel: ForgeRunInPanel

    /**
     * Read from the "showUpdate" extra in onCreate and cleared by the first onResume, so the
     * firmware request is sent at most once per activity instance.
     */
    private var updatePending = false
    /**
     * Set when the firmware request goes out, and cleared in onPause and when the update screen is
     * opened. A response that arrives after the screen has paused, or a second response, therefore
     * opens nothing.
     */
    private var updateStarted = false

    /**
     * One function object is kept so that onStop can tell by identity (===) whether the holders
     * still point at this activity's callback; a fresh ::updateControls would be a different
     * object.
     */
    private val holderUpdate: () -> Unit = ::updateControls

    lateinit var countdownHolder: ForgeCountdownHolder
    lateinit var runInHolder: ForgeRunInHolder
    lateinit var menu: LeftMenuView

    /**
     * Picks the image from the model and the ear part. A null model, or any part other than LEFT
     * or RIGHT, passes a null resource to getDrawableOrNull.
     */
    private fun getPartDrawable(part: EarPart) = getDrawableOrNull(this, when(device.model) {
        LOW_LEVEL_BLACK -> when(part) {
            LEFT -> R.drawable.tronsmart_forge_case_left
            RIGHT -> R.drawable.tronsmart_forge_case_right
            else -> null
        }
        LOW_LEVEL_WHITE -> when(part) {
            LEFT -> R.drawable.tronsmart_forge_case_left_white
            RIGHT -> R.drawable.tronsmart_forge_case_right_white
            else -> null
        }
        HIGH_LEVEL_BLACK -> when(part) {
            LEFT -> R.drawable.surge_black_earbud_left
            RIGHT -> R.drawable.surge_black_earbud_right
            else -> null
        }
        HIGH_LEVEL_WHITE -> when(part) {
            LEFT -> R.drawable.surge_white_earbud_left
            RIGHT -> R.drawable.surge_white_earbud_right
            else -> null
        }
        HIGH_LEVEL_RED -> when(part) {
            LEFT -> R.drawable.surge_red_earbud_left
            RIGHT -> R.drawable.surge_red_earbud_right
            else -> null
        }
        HIGH_LEVEL_BLUE -> when(part) {
            LEFT -> R.drawable.surge_blue_earbud_left
            RIGHT -> R.drawable.surge_blue_earbud_right
            else -> null
        }
        null -> null
    })

    /**
     * Pulls every displayed value from the device and both holders, so it can run any number of
     * times after onCreate has finished.
     */
    private fun updateControls() {
        menu.refreshUi()
        // A part that is not enabled is drawn at half opacity.
        deviceLeftImageView.alpha = if (device.isPartEnabled(LEFT)) 1f else 0.5f
        deviceRightImageView.alpha = if (device.isPartEnabled(RIGHT)) 1f else 0.5f

        deviceDisplayNameTextView.text = device.deviceName
        equalizerPanel.setMode(if (device.settings.isTailorId)
            ForgeEqualizerPanel.EqualizerMode.TAILOR_ID else ForgeEqualizerPanel.EqualizerMode.EQUALIZER)
        equalizerPanel.setGains(doublesToBytes(device.settings.currentGains))
        // isHighLevel is nullable. When it is null the sound-effect panel is left as it was.
        when(device.isHighLevel) {
            true -> {
                soundEffectPanel.setMode(ForgeSoundEffectPanel.NoiseControlMode.ACTIVE)
                soundEffectPanel.setValue(device.ancLevel)
            }

            false -> {
                soundEffectPanel.setMode(ForgeSoundEffectPanel.NoiseControlMode.PASSIVE)
                // With maxValue 20 set in onCreate, ancEnabled false shows 20, true shows 0, and
                // null shows no value.
                soundEffectPanel.setValue(if (device.ancEnabled == false)
                    soundEffectPanel.maxValue else if (device.ancEnabled == true) 0 else null)
            }

            null -> Unit
        }

        countdownPanel.setPlaying(countdownHolder.running)
        countdownPanel.setFromValue(countdownHolder.initialValue)
        countdownPanel.setValue(countdownHolder.remaining)
        runInPanel.setFromValue(runInHolder.durationSeconds)
        val remaining = runInHolder.remainingSeconds
        // The run-in panel shows elapsed time. For example, a duration of 60 with 45 seconds
        // remaining shows 15.
        runInPanel.setValue(runInHolder.durationSeconds - remaining)
    }

    /**
     * Back first closes an open menu, and only finishes the activity when the menu is already
     * hidden.
     */
    override fun onBackPressed() {
        if (menu.menuShown)
            menu.hideMenu(true)
        else
            finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forge_home)
        // Without a device the activity finishes and returns before any lateinit field is set. The
        // framework then goes straight to onDestroy, which is why onDestroy checks isInitialized.
        if ((application as App).forgeDevice.let {
            if (it == null) {
                finish()
                true
            } else {
                device = it
                false
            }
        }) return
        // Marks this device as active for the lifetime of the screen; onDestroy sets it back to
        // null.
        DeviceStore(this).setActiveDevice(device.address)
        updatePending = intent.getBooleanExtra("showUpdate", updatePending)
        if (updatePending) {
            // When an update was requested, stores fresh firmware info with its next check
            // scheduled, before onResume sends the request.
            val firmwareInfo = DeviceSettings.FirmwareInfo().apply { scheduleNextCheck() }
            DeviceStore(this).setDeviceState(device.address, firmwareInfo)
        }
        // Sends the stored gains to the device on entry, so the device matches what the equalizer
        // panel will show.
        device.setGains(device.settings.currentGains)
        countdownHolder = ForgeCountdownHolder(this, device)
        runInHolder = ForgeRunInHolder(this, device)

        val rootView: ConstraintLayout = findViewById(R.id.rootView)
        // The menu is built in code and needs a generated id, because ConstraintSet.connect works
        // on view ids.
        val menuView = LeftMenuView(this).apply {
            layoutParams = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            id = View.generateViewId()
        }
        rootView.addView(menuView)
        // pin the menu to all four edges of the root view
        ConstraintSet().apply {
            clone(rootView)
            val id = menuView.id
            connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            applyTo(rootView)
        }
        menu = menuView
        menu.device = device
        menu.listener = this
        findViewById<ImageButton>(R.id.showMenuButton).setOnClickListener(ForgeHomeClickListener(this, 0))

        findViewById<ImageButton>(R.id.goSettingsButton).setOnClickListener {
            startActivity(Intent(this, ForgeSettingsActivity::class.java))
        }
        if (compareVersions(device.firmwareVersion ?: "", "1.0.0.5") < 0)
            GestureConfig.configureExcludedActions(listOf(GestureConfig.GestureAction.TURN_OFF_ANC))
        deviceLeftImageView = findViewById(R.id.deviceLeftImageView)
        deviceLeftImageView.setImageDrawable(getPartDrawable(LEFT))
        deviceRightImageView = findViewById(R.id.deviceRightImageView)
        deviceRightImageView.setImageDrawable(getPartDrawable(RIGHT))
        deviceDisplayNameTextView = findViewById(R.id.deviceDisplayNameTextView)
        findViewById<TextView>(R.id.deviceModelNameTextView).text = device.model?.levelName()
        equalizerPanel = findViewById(R.id.equalizerPanel)
        // Each band limit is cut to Int and then to Byte. For example, 12.7 becomes 12, and values
        // outside -128..127 wrap around.
        equalizerPanel.setBandMinimumGains(Equalizer2.bandMinimumGains.toList().map { it.toInt().toByte() }.toByteArray())
        equalizerPanel.setBandMaximumGains(Equalizer2.bandMaximumGains.toList().map { it.toInt().toByte() }.toByteArray())
        equalizerPanel.setOnClickListener(ForgeHomeClickListener(this, 1))
        soundEffectPanel = findViewById(R.id.soundEffectPanel)
        // This sets the top of the passive range used by updateControls.
        soundEffectPanel.maxValue = 20
        soundEffectPanel.setOnClickListener {
            startActivity(Intent(this, ForgeSoundEffectActivity::class.java))
        }
        countdownPanel = findViewById(R.id.countdownPanel)
        // These listeners also hand the holders to App, where the countdown and run-in screens
        // find them.
        countdownPanel.setOnClickListener(ForgeHomeClickListener(this, 2))
        countdownPanel.setOnPlayClickListener(ForgeHomeNavClickListener(this, 2))
        countdownPanel.setOnResetClickListener(ForgeHomeClickListener(this, 3))
        runInPanel = findViewById(R.id.runInPanel)
        runInPanel.setOnClickListener(ForgeHomeNavClickListener(this, 3))
        // The listener is registered after every view field is assigned, because its events call
        // updateControls, which reads all of them.
        device.addListener(deviceListener)

        if (device.isHighLevel == false)
            device.ancMode
    }

    /**
     * Teardown is skipped when onCreate returned early. In that case the holders were never built.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (::menu.isInitialized && menu.menuShown)
            menu.hideMenu(false)

        if (::device.isInitialized) {
            device.removeListener(deviceListener)
            countdownHolder.cancelTick()
            // Besides stopping the tick, the countdown holder's own status listener is detached
            // from the device, so the holder no longer receives device events.
            countdownHolder.device.removeListener(countdownHolder.statusListener)
            // Any queued run-in tick is removed from the handler before the sound pool is
            // released, so a late tick cannot play on a released pool.
            runInHolder.pendingTick?.run {
                runInHolder.handler.removeCallbacks(this)
                runInHolder.pendingTick = null
            }
            runInHolder.soundPool.release()
        }
        DeviceStore(this).setActiveDevice(null)
    }

    override fun onPause() {
        super.onPause()
        // Clearing this flag makes a firmware response that arrives while paused save its state
        // but not open the update screen.
        updateStarted = false
    }

    override fun onResume() {
        super.onResume()
        // checkForUpdate runs on every resume. The firmware request below runs only once, when
        // updatePending is set.
        checkForUpdate(this)
        if (updatePending) {
            updatePending = false
            DeviceStore(this).apply {
                val store = this
                // When no user is stored, nothing is sent. The pending flag is already cleared, so
                // the request is not retried.
                loadUser()?.also {user ->
                    updateStarted = true
                    val activity = this@ForgeHomeActivity
                    val request = DeviceVersionRequest(
                        user.email,
                        activity.device.address,
                        activity.device.model?.dbName(),
                        activity.device.firmwareVersion,
                        activity.device.firmwareVersion
                    )
                    val scope = ActivityScope(store)
                    val onResponse: (FirmwareResponse) -> Unit = { response ->
                        if (response.isSuccess) {
                            val state = store.getDeviceState(activity.device.address)
                            copyAppInfo(state, response)
                            state.scheduleNextCheck()
                            store.setDeviceState(activity.device.address, state)
                            if (activity.updateStarted && state.codeLeft != null) {
                                activity.updateStarted = false
                                val updateIntent = Intent(activity, ForgeUpdateFirmwareActivity::class.java)
                                updateIntent.putExtra("updateAvailable", true)
                                activity.startActivity(updateIntent)
                            }
                        }
                    }
                    // The request starts on the IO dispatcher of a scope built around MainScope.
                    scope.launch(Dispatchers.IO) {
                        ForgeFirmwareCallCoroutine(scope, request, onResponse).run(this)
                    }
                }
            }
        }
    }

    /**
     * Registers the shared callback before the first redraw, so holder changes made while the
     * screen is visible reach updateControls.
     */
    override fun onStart() {
        super.onStart()
        countdownHolder.onUpdate = holderUpdate
        runInHolder.onPaused = holderUpdate
        updateControls()
    }

    /**
     * A callback is cleared only if it is still this activity's. A callback that another screen
     * installed in the meantime is left in place.
     */
    override fun onStop() {
        super.onStop()
        if (countdownHolder.onUpdate === holderUpdate) countdownHolder.onUpdate = null
        if (runInHolder.onPaused === holderUpdate) runInHolder.onPaused = null
    }

    /**
     * Hiding the menu closes the whole screen.
     */
    override fun onMenuHidden() {
        finish()
    }

    override fun onSignOut() {
        // Signing out runs account deletion through the fragment manager.
        DeleteAccountRunner(this, supportFragmentManager).deleteAccount()
    }

    /**
     * A CoroutineScope whose context comes from a MainScope, carrying the DeviceStore that the
     * firmware call is built with.
     */
    class ActivityScope(val deviceClient: DeviceStore): CoroutineScope {
        private val scope = MainScope()
        override val coroutineContext: CoroutineContext
            get() = scope.coroutineContext
    }
}
