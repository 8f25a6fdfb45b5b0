/*
 * Shows and edits the headset's noise-control state for the app's Forge device. It chooses between
 * an on/off layout and a level-slider layout from the device's isHighLevel flag and firmware
 * version. onCreate binds the views and draws them once through updateControls, then hands each
 * view's callbacks to separate action objects that each receive this activity. Device events
 * redraw the views and call syncEffectConfig, which turns the current level, mode and saved
 * preferences into an AmbientSoundUpdateRequest. That request is saved on the IO dispatcher only
 * when its preset or level text differs from the last one sent.
 */
package com.dorrotia.controlapp.forge

import android.content.Context
import android.os.Bundle
import android.view.View
import app.forge.DeviceBoostEnabler
import app.forge.ForgeSoundEffectResumeDeviceAction
import app.forge.LeakthroughBoosterUpdater
import app.forge.LeakthroughSwitchListener
import app.forge.SaveEffectConfigCoroutine
import app.forge.SoundControlHighSync
import app.forge.SoundEffectToggleAction
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dorrotia.controlapp.App
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.forge.EqualizerController.AncMode
import com.dorrotia.controlapp.forge.EqualizerController.ControllerEvent
import com.dorrotia.controlapp.forge.EqualizerController.EventListener
import com.dorrotia.controlapp.forge.soundeffect.ForgeSoundControlHighView
import com.dorrotia.controlapp.forge.soundeffect.ForgeSoundControlLowView
import com.dorrotia.controlapp.forge.soundeffect.ForgeSoundLeakthroughView
import com.dorrotia.controlapp.forge.soundeffect.ForgeSoundNoiseActiveView
import com.dorrotia.controlapp.forge.soundeffect.ForgeSoundNoiseModeView
import com.dorrotia.controlapp.forge.soundeffect.ForgeSoundNoisePassiveView
import com.dorrotia.controlapp.forge.soundeffect.ForgeSoundNoiseWindView
import com.dorrotia.controlapp.forge.ui.ForgeLeakthroughBoosterSwitch
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import app.model.AmbientSoundUpdateRequest
import app.model2.UserProfile
import app.file.AppUtils

/**
 * Acts as its own CoroutineScope by delegating to a MainScope, so the save launched from
 * syncEffectConfig uses that scope's context with the dispatcher switched to IO.
 */
class ForgeSoundEffectActivity : AppCompatActivity(), CoroutineScope {
    /**
     * Taken from the App's forgeDevice in onCreate; it stays unassigned when onCreate finishes
     * early, which is why onDestroy checks isInitialized.
     */
    lateinit var device: EqualizerController

    lateinit var soundControlLowView: ForgeSoundControlLowView
    private lateinit var soundControlHighGroup: View
    private lateinit var leakthroughBoosterGroup: View
    private lateinit var leakthroughBoosterSwitch: ForgeLeakthroughBoosterSwitch
    lateinit var soundControlHighView: ForgeSoundControlHighView
    private lateinit var leakthroughWarningGroup: View
    private lateinit var soundNoisePassiveView: ForgeSoundNoisePassiveView
    private lateinit var soundNoiseActiveView: ForgeSoundNoiseActiveView
    lateinit var soundNoiseModeView: ForgeSoundNoiseModeView
    private lateinit var soundNoiseWindView: ForgeSoundNoiseWindView
    lateinit var soundLeakthroughView: ForgeSoundLeakthroughView

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Tri-state: true selects the slider layout, false the on/off layout, and null hides every
     * control and makes syncEffectConfig do nothing.
     */
    var highLevel: Boolean? = null
    private var newFirmware: Boolean? = null
    /**
     * Last preset and level text saved by syncEffectConfig; a new request is built only when
     * either differs, so repeated events with the same state cause no second save.
     */
    private var lastPreset: String? = null
    private var lastLevel: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forge_sound_effect)

        // With no device there is nothing to show, so the activity closes before any view is bound
        // or listener added.
        this.device = (application as App).forgeDevice ?: kotlin.run {
            finish()
            return
        }

        this.highLevel = this.device.isHighLevel

        this.newFirmware = this.device.firmwareVersion?.let {
            AppUtils.compareVersions(it, "1.0.0.7") >= 0
        }

        this.soundControlLowView = this.findViewById(R.id.soundControlLowView)
        // Starts off here; updateControls sets the real value when the on/off layout is used.
        this.soundControlLowView.noiseControlOn = false
        this.soundControlHighGroup = this.findViewById(R.id.soundControlHighGroup)
        this.leakthroughBoosterGroup = this.findViewById(R.id.leakthroughBoosterGroup)
        this.leakthroughBoosterSwitch = this.findViewById(R.id.leakthroughBoosterSwitch)
        this.soundControlHighView = this.findViewById(R.id.soundControlHighView)
        // Slider range is 0..20, where 20 means active noise cancelling, 19 wind reduction, and
        // anything below 19 leakthrough, as updateControls reads it.
        this.soundControlHighView.leakthroughMaxValue = 20
        this.soundControlHighView.leakthroughValue = 0
        this.leakthroughWarningGroup = this.findViewById(R.id.leakthroughWarningGroup)
        this.soundNoisePassiveView = this.findViewById(R.id.soundNoisePassiveView)
        this.soundNoiseActiveView = this.findViewById(R.id.soundNoiseActiveView)
        this.soundNoiseModeView = this.findViewById(R.id.soundNoiseModeView)
        this.soundNoiseWindView = this.findViewById(R.id.soundNoiseWindView)
        this.soundLeakthroughView = this.findViewById(R.id.soundLeakthroughView)
        // Drawn before any listener is attached, so setting the booster switch's checked state
        // here does not reach the checked-change listener.
        this.updateControls()
        this.findViewById<View>(R.id.goBackButton)
            .setOnClickListener { this.finish() }


        // Each control's callback goes to its own action object, each constructed with this
        // activity.
        this.soundControlLowView.onNoiseControlChangeListener = SoundEffectToggleAction(this)
        this.leakthroughBoosterSwitch.setOnCheckedChangeListener(LeakthroughSwitchListener(this))
        this.leakthroughBoosterSwitch.onProgressChangeListener = LeakthroughBoosterUpdater(this)
        this.soundControlHighView.onLeakthroughChangeListener = SoundControlHighSync(this)
        this.soundControlHighView.onLeakthroughStartDraggingListener = DeviceBoostEnabler(this)
        this.soundControlHighView.onLeakthroughStopDraggingListener =
            ForgeSoundEffectResumeDeviceAction(
                this
            )

        this.soundNoiseModeView.onModeChangeListener = ForgeNoiseModeApplier(this)
        this.soundLeakthroughView.onModeChangeListener = ForgeAncModeApplier(this)

        this.leakthroughBoosterSwitch.onProgressChangeListener?.invoke(
            if (this.leakthroughBoosterSwitch.isChecked) 1f else 0f // report the switch's initial state to the listener
        )

        // Registered only after every view is bound, so a redraw triggered by an early event finds
        // them all; it is removed again in onDestroy.
        this.device.addListener(this.eventListener)

        if (this.highLevel == false) {
            this.device.ancMode
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Guards the early-finish path in onCreate, where device was never assigned.
        if (this::device.isInitialized) {
            this.device.removeListener(this.eventListener)
        }
    }

    /**
     * Built once with the activity, so the same instance is passed to both addListener and
     * removeListener.
     */
    private val eventListener = object : EventListener {
        override fun onEvent(event: ControllerEvent) {
            when (event) {
                // A device state change closes the screen instead of redrawing it.
                ControllerEvent.STATE_CHANGED -> finish()
                ControllerEvent.ANC_VALUE_CHANGED,
                ControllerEvent.LEAKTHROUGH_MODE_CHANGED,
                ControllerEvent.LEAKTHROUGH_ON_OFF_CHANGED -> {
                    this@ForgeSoundEffectActivity.updateControls()
                    // Redraws first, then syncs, so the saved config is built from the same device
                    // values just shown.
                    syncEffectConfig(this@ForgeSoundEffectActivity)
                }
                else -> {}
            }
        }
    }

    private val scope = MainScope()

    /**
     * Picks one of four layouts from highLevel and newFirmware and sets every view's visibility. A
     * non-null leakthroughLevel replaces device.ancLevel, so a caller can show a level the device
     * has not reported yet.
     */
    fun updateControls(leakthroughLevel: Int? = null) {
        when {
            this.highLevel == true && this.newFirmware == false -> {
                // Example: level 20 shows the active view, 19 the wind view, and 12 the
                // leakthrough view with the saved mode; a null level shows none of the three.
                val level = leakthroughLevel ?: this.device.ancLevel
                val newAnc = level == 20
                val windReduction = level == 19
                val leakthrough = level != null && level < 19
                // Falls back to BALANCED when the preference is missing or fromValue gives null.
                val leakthroughMode = AncMode.fromValue(this.getSharedPreferences("data", MODE_PRIVATE).getInt("forge_anc_mode", -1)) ?: AncMode.BALANCED

                this.soundControlLowView.visibility = View.INVISIBLE
                this.soundControlHighGroup.visibility = View.VISIBLE
                // This firmware gets no booster, so its group is taken out of the layout.
                this.leakthroughBoosterGroup.visibility = View.GONE
                this.soundControlHighView.leakthroughValue = level
                // The low-leakthrough warning appears for levels 0..8 whatever else is set.
                this.leakthroughWarningGroup.visibility = if (level != null && level <= 8) View.VISIBLE else View.INVISIBLE
                this.soundNoisePassiveView.visibility = View.INVISIBLE
                this.soundNoiseActiveView.visibility = if (newAnc) View.VISIBLE else View.INVISIBLE
                this.soundNoiseModeView.visibility = View.INVISIBLE
                this.soundNoiseWindView.visibility = if (windReduction) View.VISIBLE else View.INVISIBLE
                this.soundLeakthroughView.visibility = if (leakthrough) View.VISIBLE else View.INVISIBLE
                if (leakthrough) {
                    this.soundLeakthroughView.mode = leakthroughMode
                }
            }
            this.highLevel == true && this.newFirmware == true -> {
                // Read from the device's appContext preferences under the same key
                // syncEffectConfig uses to pick the gain table.
                val leakthroughBoosted = this.device.appContext.getSharedPreferences("data", MODE_PRIVATE).getBoolean("forge_leakthrough_booster", false)
                val level = leakthroughLevel ?: this.device.ancLevel
                val newAnc = level == 20
                val windReduction = level == 19
                val leakthrough = level != null && level < 19
                val noiseMode = AncMode.fromValue(this.getSharedPreferences("data", MODE_PRIVATE).getInt("forge_sound_noise_mode", -1)) ?: AncMode.COMFORT
                val leakthroughMode = AncMode.fromValue(this.getSharedPreferences("data", MODE_PRIVATE).getInt("forge_anc_mode", -1)) ?: AncMode.BALANCED

                this.soundControlLowView.visibility = View.INVISIBLE
                this.soundControlHighGroup.visibility = View.VISIBLE
                this.leakthroughBoosterGroup.visibility = View.VISIBLE
                this.leakthroughBoosterSwitch.isChecked = leakthroughBoosted
                this.soundControlHighView.leakthroughValue = level
                // Unlike the older-firmware branch, the warning for levels 0..8 also needs the
                // booster on.
                this.leakthroughWarningGroup.visibility = if (leakthroughBoosted && level != null && level <= 8) View.VISIBLE else View.INVISIBLE
                this.soundNoisePassiveView.visibility = View.INVISIBLE
                this.soundNoiseActiveView.visibility = View.INVISIBLE
                // On this firmware level 20 shows the mode picker instead of the single active
                // view, with the saved noise mode defaulting to COMFORT.
                this.soundNoiseModeView.visibility = if (newAnc) View.VISIBLE else View.INVISIBLE
                if (newAnc) {
                    this.soundNoiseModeView.mode = noiseMode
                }
                this.soundNoiseWindView.visibility = if (windReduction) View.VISIBLE else View.INVISIBLE
                this.soundLeakthroughView.visibility = if (leakthrough) View.VISIBLE else View.INVISIBLE
                if (leakthrough) {
                    this.soundLeakthroughView.mode = leakthroughMode
                }
            }
            this.highLevel == false -> {
                // ancEnabled false shows the passive view and true shows leakthrough. Null sets
                // noiseControlOn to false and leaves both views hidden.
                val noiseControlOn = this.device.ancEnabled == false
                val leakthroughOn = this.device.ancEnabled == true
                val mode = this.device.ancMode
                this.soundControlLowView.visibility = View.VISIBLE
                this.soundControlLowView.noiseControlOn = noiseControlOn
                this.soundControlHighGroup.visibility = View.GONE
                this.soundNoisePassiveView.visibility = if (noiseControlOn) View.VISIBLE else View.INVISIBLE
                this.soundNoiseActiveView.visibility = View.INVISIBLE
                this.soundNoiseModeView.visibility = View.INVISIBLE
                this.soundNoiseWindView.visibility = View.INVISIBLE
                // Leakthrough also needs a known mode; without one the view stays hidden.
                this.soundLeakthroughView.visibility = if (leakthroughOn && mode != null) View.VISIBLE else View.INVISIBLE
                if (leakthroughOn && mode != null) {
                    this.soundLeakthroughView.mode = mode
                }
            }
            else -> {
                // Reached when highLevel is null, or when it is true and newFirmware is null.
                this.soundControlLowView.visibility = View.INVISIBLE
                this.soundControlHighGroup.visibility = View.GONE
                this.soundNoisePassiveView.visibility = View.INVISIBLE
                this.soundNoiseActiveView.visibility = View.INVISIBLE
                this.soundNoiseModeView.visibility = View.INVISIBLE
                this.soundNoiseWindView.visibility = View.INVISIBLE
                this.soundLeakthroughView.visibility = View.INVISIBLE
            }
        }
    }

    companion object {
        /**
         * Slider devices derive the preset from level and saved mode; on/off devices derive it
         * from ancEnabled and ancMode. It returns without saving when highLevel or any device
         * value it needs is null.
         */
        fun syncEffectConfig(activity: ForgeSoundEffectActivity) {
            val highLevel = activity.highLevel
            if (highLevel != null) {
                val sharedPref = activity.getSharedPreferences("data", Context.MODE_PRIVATE);

                var userProfile: UserProfile? = null;
                try {
                    // A missing or malformed user entry leaves userProfile null, so the device
                    // address becomes the user id.
                    sharedPref.getString("user", null)?.also { user ->
                        val gson = Gson();
                        userProfile = gson.fromJson(user, UserProfile::class.java)
                    }
                } catch (e: JsonSyntaxException) {
                }

                val deviceMac = activity.device.address
                val userId = userProfile?.email ?: deviceMac
                val productId = activity.device.model?.dbName()
                val levels: Array<Int>
                var preset: String?
                var level: String?

                if (highLevel) {
                    // No reported level means nothing to save.
                    val value = activity.device.ancLevel ?: return
                    // Level 20 always sends level "0". Newer firmware picks COMFORT or TRAFFIC
                    // from the saved noise mode, with any other mode mapped to COMFORT; older
                    // firmware sends the ANC preset.
                    if (value == 20) {
                        preset =
                            if (activity.newFirmware == true)
                                when (AncMode.fromValue(sharedPref.getInt("forge_sound_noise_mode", -1)) ?: AncMode.COMFORT) {
                                    AncMode.COMFORT -> AmbientSoundUpdateRequest.EqualizerPreset.COMFORT.value
                                    AncMode.TRAFFIC -> AmbientSoundUpdateRequest.EqualizerPreset.TRAFFIC.value
                                    else -> AmbientSoundUpdateRequest.EqualizerPreset.COMFORT.value
                                }
                            else
                                AmbientSoundUpdateRequest.EqualizerPreset.ANC.value
                        level = "0"
                    } else {
                        // Every level below 20, including 19, takes a leakthrough preset from the
                        // saved mode, BALANCED for anything other than VOCAL or EXERCISE.
                        preset =
                            when (AncMode.fromValue(sharedPref.getInt("forge_anc_mode", -1)) ?: AncMode.BALANCED) {
                                AncMode.BALANCED -> AmbientSoundUpdateRequest.EqualizerPreset.BALANCED.value
                                AncMode.VOCAL -> AmbientSoundUpdateRequest.EqualizerPreset.VOCAL.value
                                AncMode.EXERCISE -> AmbientSoundUpdateRequest.EqualizerPreset.EXERCISE.value
                                else -> AmbientSoundUpdateRequest.EqualizerPreset.BALANCED.value
                            }
                        // The booster preference picks which gain table the level indexes.
                        levels =
                            if (activity.device.appContext.getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean("forge_leakthrough_booster", false))
                                EqualizerController.BOOSTER_GAIN_LEVELS
                            else
                                EqualizerController.NORMAL_GAIN_LEVELS
                        // The slider level is an index into the gain table, not the value sent.
                        // Example: level 5 with the booster off sends NORMAL_GAIN_LEVELS[5] as
                        // text.
                        level = levels[value].toString()
                    }
                } else {
                    // Both mode and on/off state must be known before anything is sent.
                    val mode = activity.device.ancMode ?: return
                    val ancEnabled = activity.device.ancEnabled ?: return
                    if (ancEnabled) {
                        preset = when (mode) {
                            AncMode.BALANCED -> AmbientSoundUpdateRequest.EqualizerPreset.BALANCED.value
                            AncMode.VOCAL -> AmbientSoundUpdateRequest.EqualizerPreset.VOCAL.value
                            AncMode.EXERCISE -> AmbientSoundUpdateRequest.EqualizerPreset.EXERCISE.value
                            else -> AmbientSoundUpdateRequest.EqualizerPreset.BALANCED.value
                        }
                        // Leakthrough on sends the mode's preset with the fixed level "255"; off
                        // sends PNC with level "0".
                        level = "255"
                    } else {
                        preset = AmbientSoundUpdateRequest.EqualizerPreset.PNC.value
                        level = "0"
                    }
                }
                // A change in either text triggers a save; for example, moving from level 20 to 19
                // changes the preset even if the level text happened to match.
                if (preset != activity.lastPreset || level != activity.lastLevel) {
                    // Recorded before the save is launched, so an event with the same values
                    // arriving while the save runs starts no second save.
                    activity.lastPreset = preset
                    activity.lastLevel = level
                    val request = AmbientSoundUpdateRequest(
                        userId,
                        deviceMac,
                        productId,
                        preset,
                        level,
                    )
                    // The save runs on the IO dispatcher inside the activity's main scope. It holds
                    // the application context, so a running save doesn't keep the screen alive.
                    val save = SaveEffectConfigCoroutine(activity.applicationContext, request)
                    activity.launch(Dispatchers.IO) { save.run() }
                }
            }
        }

        private const val BASE_CODE = 0
    }
}
