/*
 * Shows and edits headset settings: sidetone, ear detection and multipoint switches, plus left and
 * right button-gesture groups. onCreate takes the controller from the App, builds each control
 * disabled and registers an event listener. It then fills each control from cached device data or
 * sends a read request. Each later change event calls the matching refresh method, which enables
 * the control and sets it with its listener suppressed. On destroy, when an equalizer is
 * available, the current gesture bindings and switch states are packed into a ClickSettingsRequest
 * and saved on the IO dispatcher inside the activity's MainScope.
 */
package com.dorrotia.controlapp.forge

import android.os.Bundle
import android.view.View
import commands.DeviceCommand
import app.cmd.ReadEarDetectionCommand
import app.cmd.ReadSidetoneCommand
import app.file.AppUtils
import app.forge.GestureBindingCallback
import app.forge.SaveButtonConfigCoroutine
import app.forge.SettingsButtonListener
import app.forge.SettingsSwitchListener
import app.model.ClickSettingsRequest
import app.model2.UserProfile
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dorrotia.controlapp.App
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.ui.ForgeButtonConfigsEarGroup
import com.dorrotia.controlapp.ui.SidetoneSwitch
import app.tasks.BaseActivity
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class ForgeSettingsActivity : BaseActivity(), CoroutineScope {
    /**
     * MainScope gives coroutines launched through this CoroutineScope the main dispatcher by
     * default; onDestroy overrides it with Dispatchers.IO.
     */
    val scope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    lateinit var buttonConfigsLeftEarGroup: ForgeButtonConfigsEarGroup

    // Set while a switch is updated from the device state
    var suppressSidetoneListener = false
    var suppressEarDetectionListener = false
    var suppressMultipointListener = false
    lateinit var sidetoneSwitch: SidetoneSwitch
    lateinit var buttonConfigsEarGroups: Array<ForgeButtonConfigsEarGroup>
    lateinit var earDetectionSwitch: SidetoneSwitch
    lateinit var multipointSwitch: SidetoneSwitch

    lateinit var device: EqualizerController

    val deviceListener = object : EqualizerController.EventListener {
        override fun onEvent(event: EqualizerController.ControllerEvent) {
            when (event) {
                // Any controller state change closes the screen.
                EqualizerController.ControllerEvent.STATE_CHANGED -> {
                    finish()
                }

                EqualizerController.ControllerEvent.SIDETONE_ON_OFF_CHANGED -> {
                    refreshSidetone()
                }

                EqualizerController.ControllerEvent.BUTTON_CONFIG_CHANGED -> {
                    refreshButtonConfigs()
                }

                EqualizerController.ControllerEvent.EAR_DETECTION_ON_OFF_CHANGED -> {
                    refreshEarDetection()
                }

                EqualizerController.ControllerEvent.MULTIPOINT_ON_OFF_CHANGED -> {
                    refreshMultipoint()
                }

                else -> {}
            }
        }
    }

    fun refreshButtonConfigs() {
        // With no equalizer the groups keep their current state. Index 0 is the left group and 1
        // the right, matching the array built in onCreate, and each gets the side with the same
        // index.
        val config = device.equalizer ?: return

        for ((ear, group) in buttonConfigsEarGroups.withIndex()) {
            group.isEnabled = true
            group.setConfig(config.getSide(ear))
        }
    }

    fun refreshEarDetection() {
        // Inverted mapping: a first byte of 0 checks the switch and any other value unchecks it;
        // with no bytes the switch stays disabled and untouched.
        val boolean = device.optionBytes?.get(0)?.let { it == 0.toByte() }
        if (boolean != null) {
            earDetectionSwitch.isEnabled = true
            suppressEarDetectionListener = true
            earDetectionSwitch.isChecked = boolean
            suppressEarDetectionListener = false
            // Skips the toggle animation, so the switch shows the device state at once.
            earDetectionSwitch.jumpDrawablesToCurrentState()
        }
    }

    fun refreshMultipoint() {
        // No read request is sent for this value in onCreate, so the switch stays disabled until
        // pendingFlag is set and this method runs.
        val boolean = device.pendingFlag

        if (boolean != null) {
            multipointSwitch.isEnabled = true
            suppressMultipointListener = true
            multipointSwitch.isChecked = boolean
            suppressMultipointListener = false
            multipointSwitch.jumpDrawablesToCurrentState()
        }
    }

    fun refreshSidetone() {
        // A first byte of 1 checks the switch and any other value unchecks it.
        val boolean = device.settingsBytes?.get(0)?.let { it == 1.toByte() }

        if (boolean != null) {
            sidetoneSwitch.isEnabled = true
            suppressSidetoneListener = true
            sidetoneSwitch.isChecked = boolean
            suppressSidetoneListener = false
            sidetoneSwitch.jumpDrawablesToCurrentState()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forge_settings)

        val device = (application as App).forgeDevice
        if (device == null) {
            finish()
            return
        }

        this.device = device

        findViewById<View>(R.id.goBackButton).setOnClickListener(SettingsButtonListener(this, 0))

        this.sidetoneSwitch = findViewById<SidetoneSwitch>(R.id.sidetoneSwitch).apply {
            isEnabled = false
            setOnClickListener(SettingsSwitchListener(this@ForgeSettingsActivity, 0))
        }

        this.buttonConfigsLeftEarGroup = findViewById<ForgeButtonConfigsEarGroup>(R.id.buttonConfigsLeftEarGroup)
        val buttonConfigsRightEarGroup = findViewById<ForgeButtonConfigsEarGroup>(R.id.buttonConfigsRightEarGroup)
        this.buttonConfigsEarGroups = arrayOf<ForgeButtonConfigsEarGroup>(this.buttonConfigsLeftEarGroup, buttonConfigsRightEarGroup)

        // setEar and the GestureBindingCallback get the same index, 0 for left and 1 for right, so
        // edits go to the matching side.
        for ((idx, group) in buttonConfigsEarGroups.withIndex()) {
            group.setEar(idx)
            group.onChangeListener = GestureBindingCallback(this, idx)
        }

        // Hidden when the firmware version is unknown, is 1.0.0.0 or 1.0.0.1, or is a 1.0.0.x version not seven characters long
        val firmwareVersion = device.firmwareVersion
        findViewById<View>(R.id.earDetectionGroup).visibility = if (firmwareVersion != null && (!firmwareVersion.startsWith("1.0.0.")
            || (firmwareVersion.length == 7 && firmwareVersion != "1.0.0.0" && firmwareVersion != "1.0.0.1")))
            View.VISIBLE else View.GONE

        this.earDetectionSwitch = findViewById<SidetoneSwitch>(R.id.earDetectionSwitch).apply {
            isEnabled = false
            setOnClickListener(SettingsButtonListener(this@ForgeSettingsActivity, 1))
        }

        this.multipointSwitch = findViewById<SidetoneSwitch>(R.id.multipointSwitch).apply {
            isEnabled = false
            setOnClickListener(SettingsSwitchListener(this@ForgeSettingsActivity, 1))
        }

        findViewById<View>(R.id.resetSettingsButton).setOnClickListener(SettingsButtonListener(this, 2))

        // Registered before the read requests below, so any event raised in response to them finds
        // the listener already in place.
        device.addListener(deviceListener)

        if (device.settingsBytes != null) {
            refreshSidetone()
        } else {
            device.sendRequest(ReadSidetoneCommand(device.connection))
        }

        // Which path runs depends on fwBytes, while refreshButtonConfigs reads equalizer. Without
        // fwBytes the groups are disabled and a DeviceCommand with 0 is sent; a later
        // BUTTON_CONFIG_CHANGED event re-enables them.
        if (device.fwBytes != null) {
            refreshButtonConfigs()
        } else {
            for (group in buttonConfigsEarGroups) {
                group.isEnabled = false
            }

            device.sendRequest(DeviceCommand(device.connection, 0))
        }

        if (device.optionBytes != null) {
            refreshEarDetection()
        } else {
            device.sendRequest(ReadEarDetectionCommand(device.connection))
        }

        if (device.pendingFlag != null) {
            refreshMultipoint()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Needed because onCreate can finish before device is assigned.
        if (::device.isInitialized) {
            device.removeListener(deviceListener)

            device.equalizer?.let { equalizer ->
                val user = getSharedPreferences("data", MODE_PRIVATE).getString("user", null).let {
                    try {
                        Gson().fromJson<UserProfile>(it, UserProfile::class.java)
                    } catch (e: JsonSyntaxException) {
                        null
                    }
                }

                val address = device.address
                val email = user?.email ?: address
                val countryCode = AppUtils.getCountryCode(this)
                val model = device.model
                val dbName = model?.dbName()
                // Each side's config holds its getClickTwice, getClickThrice and getLongPress
                // values as ints, followed by the sidetone and multipoint switch states. Both
                // sides carry the same two switch values.
                val leftFirst = equalizer.left2.getClickTwice()
                val leftSecond = equalizer.left2.getClickThrice()
                val leftThird = equalizer.left2.getLongPress()
                val isChecked = sidetoneSwitch.isChecked
                val isChecked1 = multipointSwitch.isChecked
                val clickConfig = ClickSettingsRequest.ClickConfig(
                    leftFirst.value.toInt(),
                    leftSecond.value.toInt(),
                    leftThird.value.toInt(),
                    isChecked,
                    isChecked1
                )
                val rightFirst = equalizer.right2.getClickTwice()
                val rightSecond = equalizer.right2.getClickThrice()
                val rightThird = equalizer.right2.getLongPress()
                val isChecked2 = sidetoneSwitch.isChecked
                val isChecked3 = multipointSwitch.isChecked
                val clickConfig1 = ClickSettingsRequest.ClickConfig(
                    rightFirst.value.toInt(),
                    rightSecond.value.toInt(),
                    rightThird.value.toInt(),
                    isChecked2,
                    isChecked3
                )
                val request = ClickSettingsRequest(
                    email,
                    countryCode,
                    dbName,
                    address,
                    clickConfig,
                    clickConfig1
                )
                // All values are read on the main thread above; only the save itself runs on
                // Dispatchers.IO, after the activity is already being destroyed.
                launch(
                    Dispatchers.IO
                ) { SaveButtonConfigCoroutine(this@ForgeSettingsActivity, request).run() }
            }
        }
    }
}
