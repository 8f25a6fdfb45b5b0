/*
 * Shows and edits the equalizer of the device held in App.forgeDevice: preset and custom-slot
 * choice, Tailor ID results, a share code and a server copy of the sound settings. The settings
 * are kept as JSON under "sound_config" in the "data" preferences. They are uploaded on pause and
 * resume, and after each change that goes through updateUi with uploading set. The companion
 * updateUi is the common end point for changes: it sets the preset index, stores or checks the
 * config, sets button alpha, then sends the gains to the device and to the view. The screen closes
 * when the device has no forgeDevice or when the controller reports STATE_CHANGED.
 */
package com.dorrotia.controlapp.forge

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.forge.EqualizerActionListener
import app.forge.EqualizerButtonListener
import app.forge.EqualizerPresetNameCallback
import app.forge.EqualizerPresetSelectCallback
import app.forge.EqualizerResultListener
import app.forge.EqualizerTouchListener
import app.forge.equalizerUploadCoroutine
import app.tasks.BaseActivity
import androidx.activity.result.contract.ActivityResultContracts
import ui.callback.DispatchingCallback
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dorrotia.controlapp.App
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.api.ApiClient
import com.dorrotia.controlapp.forge.dropdown.ForgeEqualizerPresetDropdownButton
import com.dorrotia.controlapp.ui.EqualizerView
import ui.dialogs.SelectCustomPresetDialog
import app.callback.MultiDispatchListener
import app.listeners2.ResultHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.model2.Equalizer2
import app.model2.UserProfile
import app.model.DeviceIdRequest
import app.model.DeviceSettingsRequest
import app.model.EqShareResponse
import app.devices.DeviceStore
import app.file.AppUtils

/**
 * Because the scope is delegated to MainScope, a bare launch runs on the main thread, and cancel()
 * in onDestroy stops every coroutine started here.
 */
class ForgeEqualizerActivity : BaseActivity(), CoroutineScope by MainScope() {
    lateinit var presetDropdownButton: ForgeEqualizerPresetDropdownButton
    lateinit var presetRenameButton: View
    lateinit var presetSaveButton: View
    lateinit var presetRevertButton: View

    lateinit var tailorTextView: TextView
    lateinit var tailorRedoButton: View
    lateinit var tailorSaveButton: View
    lateinit var tailorRevertButton: View

    /**
     * Set by startScan after the device is flattened to the first preset. onNewIntent clears it
     * when tailor results arrive; otherwise onResume re-sends the stored gains and clears it.
     */
    var pendingReload = false
    lateinit var device: EqualizerController
    lateinit var equalizer: Equalizer2
    lateinit var equalizerView: EqualizerView

    /**
     * Registered while the activity is being built, because the Activity Result API requires
     * registration before the activity is started.
     */
    val saveLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), EqualizerResultListener(this))
    /**
     * Receives the ShareResult built in showShareDialog once the network work is done.
     */
    val resultHandler = ResultHandler(this, 4)

    /**
     * Added in onCreate and removed in onDestroy; any STATE_CHANGED event finishes the activity.
     */
    val deviceListener = object : EqualizerController.EventListener {
        override fun onEvent(event: EqualizerController.ControllerEvent) {
            if (event == EqualizerController.ControllerEvent.STATE_CHANGED) {
                finish()
            }
        }
    }

    /**
     * errorMessage stays 0 unless a request fails, and then holds the resource id from
     * getErrorMessageResId. shareCode is set only when the share-code request succeeds. showAlways
     * copies the flag passed to showShareDialog.
     */
    class ShareResult {
        var showAlways = false
        var errorMessage = 0
        var shareCode: String? = null
    }

    /**
     * The user id comes from the stored "user" JSON. It falls back to the device address when that
     * entry is missing or malformed, since Gson returns null for a null string.
     */
    fun buildSoundConfig(): DeviceSettingsRequest {
        val sharedPrefs   = getSharedPreferences("data", MODE_PRIVATE)
        val user: UserProfile? = try {
            Gson().fromJson(sharedPrefs.getString("user", null), UserProfile::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }

        val userId = user?.email ?: device.address
        val c      = AppUtils.getCountryCode(this)
        val di     = device.address
        val model  = device.model?.dbName()
        // Maps to three modes: not Tailor ID gives NO, Tailor ID left as computed gives
        // YES_DEFAULT, and edited Tailor ID gives YES_MODIFY. The same value fills both tailor
        // fields of the request.
        val tailorId = if (equalizer.isTailorId) {
            if (equalizer.isTailorUnchanged) DeviceSettingsRequest.TailorIdMode.YES_DEFAULT
            else                           DeviceSettingsRequest.TailorIdMode.YES_MODIFY
        } else DeviceSettingsRequest.TailorIdMode.NO
        val tv     = DeviceSettingsRequest.TailorAlgorithm.V1_3
        // Each current gain goes through Equalizer2.Item and is truncated to an int band gain.
        val gains  = equalizer.currentGains.map { Equalizer2.Item(it) }
            .map { DeviceSettingsRequest.EqBand().also { b -> b.gain = it.gain.toInt() } }
            .toTypedArray()
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // A fraction rather than a percent: music volume 7 of a maximum 15 gives about 0.467. It
        // falls back to 0 when no AudioManager is available.
        val volPct = if (audioManager != null) {
            val vol     = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            val maxVol  = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            vol.toFloat() / maxVol.toFloat()
        } else 0.0f

        return DeviceSettingsRequest(
            userId, c, di, model,
            tailorId, tailorId, tv,
            gains,
            equalizer.presetIndex,
            0,
            volPct
        )
    }

    /**
     * Returns without changes when the App gives no controller. Otherwise the device gets the
     * first preset's gains before the controller starts, and pendingReload makes onResume restore
     * the real gains.
     */
    fun startScan() {
        val app = application as App
        val presenter = app.createActivityController(this) ?: return
        device.setGains(Equalizer2.presetGains[0])
        pendingReload = true
        presenter.start()
    }

    /**
     * Reads the enabled state back from the alpha set by setEnabledAlpha, where only enabled views
     * have alpha 1.
     */
    fun isFullyVisible(view: View): Boolean {
        return view.alpha == 1f
    }

    /**
     * Calls updateUi with uploading set, so the new gains are stored as sound_config and uploaded
     * at once. This leaves both save buttons dimmed.
     */
    fun applyGains(preset: Int, gains: DoubleArray) {
        equalizer.setPresetIndex(this, preset)
        equalizer.applyGains(this, gains)
        updateUi(this, preset, true, false)
    }

    fun applyPresetGains(gains: IntArray, preset: Int) {
        // Converts integer preset gains to doubles, for example [3, -2] becomes [3.0, -2.0].
        applyGains(preset, gains.toList().map { it.toDouble() }.toDoubleArray())
    }

    /**
     * The dialog offers two custom slots, indices 0 and 1. Each slot shows its stored name and has
     * its own rename and select callback, and both select callbacks receive the same gains.
     */
    fun showCustomPresetDialog(gains: IntArray) {
        val dialog = SelectCustomPresetDialog()

        dialog.presets = this
        dialog.preset1Name = equalizer.getCustomName(this, 0)
        dialog.preset2Name = equalizer.getCustomName(this, 1)

        dialog.renameCallback1 = EqualizerPresetSelectCallback(this, this, 0)
        dialog.renameCallback2 = EqualizerPresetNameCallback(this, this, 1)

        dialog.selectCallback1 = DispatchingCallback(this, 15, gains)
        dialog.selectCallback2 = MultiDispatchListener(this, 16, gains)

        dialog.show(supportFragmentManager, "SelectCustomPresetDialog")
    }

    fun setEnabledAlpha(view: View, enabled: Boolean) {
        view.alpha = if (enabled) 1f else 0.4f
    }

    /**
     * Sends any stored sound config first. If that upload fails, the error is recorded and no
     * share code is requested. If it succeeds, the stored config is cleared before the share code
     * is asked for.
     */
    fun showShareDialog(isVisible: Boolean) {
        val sharedPrefs = getSharedPreferences("data", MODE_PRIVATE)
        val user = try {
            Gson().fromJson(sharedPrefs.getString("user", null), UserProfile::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
        val mac = device.address
        val address = user?.email ?: mac

        val model = device.model?.dbName()
        val devicePacket = DeviceIdRequest(address, model, mac)

        // Null when nothing is stored or the JSON is malformed, in which case the upload step is
        // skipped.
        val steets: DeviceSettingsRequest? = try {
            Gson().fromJson(sharedPrefs.getString("sound_config", null), DeviceSettingsRequest::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }

        val store = DeviceStore(this)
        val client = ApiClient(store)

        val progressDialog = AppUtils.showProgress(this, R.string.loading)
        progressDialog.show()

        // Network calls run on IO; the progress dialog is dismissed only from the main-thread
        // launch below.
        launch(Dispatchers.IO) {
            val shareResult = ShareResult()
            shareResult.showAlways = isVisible

            // Upload any stored sound config before asking for a share code
            run fetch@{
                if (steets != null) {
                    val soundConfigResult = client.getSoundSetting(steets)
                    if (!soundConfigResult.isSuccess) {
                        shareResult.errorMessage = AppUtils.getErrorMessageResId(soundConfigResult)
                        // Leaves only the run block, so the result is still delivered below.
                        return@fetch
                    } else {
                        store.clearSoundConfig()
                    }
                }

                val shareCodeResult = client.requestWithAuth(EqShareResponse::class.java,
                    "app_get_eq_share_code", devicePacket, true)
                if (shareCodeResult.isSuccess) {
                    shareResult.shareCode = shareCodeResult.eqShareCode
                } else {
                    shareResult.errorMessage = AppUtils.getErrorMessageResId(shareCodeResult)
                }
            }

            // Runs on both success and failure. As a child of the IO coroutine, it is cancelled
            // along with the activity scope.
            launch(Dispatchers.Main) {
                progressDialog.dismiss()
                resultHandler.onResult(shareResult)
            }
        }
    }

    /**
     * Does nothing when no parsable config is stored; otherwise the upload runs on IO with a fresh
     * DeviceStore.
     */
    fun uploadSoundConfig() {
        val sharedPrefs = getSharedPreferences("data", MODE_PRIVATE)
        val sound: DeviceSettingsRequest? = try {
            Gson().fromJson(sharedPrefs.getString("sound_config", null), DeviceSettingsRequest::class.java)
        } catch (e: JsonSyntaxException) { null }

        if (sound != null) {
            val store = DeviceStore(this)
            launch(Dispatchers.IO) { equalizerUploadCoroutine(this, store, sound) }
        }
    }

    /**
     * Wires each control to a listener object with a number, then draws the stored preset and
     * sends the stored gains to the device.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_forge_equalizer)
        val device = (application as App).forgeDevice
        // The early return keeps the lateinit fields untouched; onDestroy checks device before
        // using it.
        if (device == null) {
            finish()
            return
        }
        this.device = device

        device.addListener(deviceListener)
        equalizer = device.settings

        findViewById<View>(R.id.goBackButton).setOnClickListener(EqualizerButtonListener(this, 0))
        findViewById<View>(R.id.scanButton).setOnClickListener(EqualizerActionListener(this, 1))
        findViewById<View>(R.id.shareButton).setOnClickListener(EqualizerButtonListener(this, 2))

        equalizerView = findViewById(R.id.equalizerView)
        // The view's band limits are Equalizer2's per-band limits truncated to ints.
        equalizerView.setMinimumValues(Equalizer2.bandMinimumGains.map { it.toInt() }.toIntArray())
        equalizerView.setMaximumValues(Equalizer2.bandMaximumGains.map { it.toInt() }.toIntArray())
        equalizerView.setOnChangeListener(EqualizerTouchListener(this))

        presetDropdownButton = findViewById(R.id.presetDropdownButton)
        presetDropdownButton.equalizer = equalizer
        presetDropdownButton.setOnClickListener(EqualizerResultListener(this))

        presetRenameButton = findViewById(R.id.presetRenameButton)
        presetRenameButton.setOnClickListener(EqualizerActionListener(this, 2))

        presetSaveButton = findViewById(R.id.presetSaveButton)
        presetSaveButton.setOnClickListener(EqualizerButtonListener(this, 3))

        presetRevertButton = findViewById(R.id.presetRevertButton)
        presetRevertButton.setOnClickListener(EqualizerActionListener(this, 3))

        findViewById<View>(R.id.tailorButton).setOnClickListener(EqualizerButtonListener(this, 4))
        tailorTextView = findViewById(R.id.tailorTextView)

        tailorRedoButton = findViewById(R.id.tailorRedoButton)
        tailorRedoButton.setOnClickListener(EqualizerActionListener(this, 4))

        tailorSaveButton = findViewById(R.id.tailorSaveButton)
        tailorSaveButton.setOnClickListener(EqualizerActionListener(this, 0))

        tailorRevertButton = findViewById(R.id.tailorRevertButton)
        tailorRevertButton.setOnClickListener(EqualizerButtonListener(this, 1))

        // With both flags false, updateUi writes nothing. It enables the save buttons only if a
        // parsable sound_config is already stored.
        updateUi(this@ForgeEqualizerActivity, equalizer.presetIndex)
        device.setGains(device.settings.currentGains)
    }

    override fun onDestroy() {
        // Cancels first so that no pending share or upload coroutine reaches views or the result
        // handler after destruction.
        cancel()
        super.onDestroy()
        // Guarded because onCreate may finish before device is assigned.
        if (::device.isInitialized) {
            device.removeListener(deviceListener)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent ?: return

        // Each byte is signed, so gains range from -128 to 127, and a byte of -5 becomes -5.0.
        val originalGains = intent.getByteArrayExtra("originalGains")?.map { it.toDouble() }
        val gains = intent.getByteArrayExtra("gains")?.map { it.toDouble() }
        // Both arrays must be present; the tailor result then replaces the gains, and updateUi
        // stores and uploads them under preset -1001.
        if (originalGains != null && gains != null) {
            pendingReload = false
            equalizer.applyTailor(this@ForgeEqualizerActivity, originalGains.toDoubleArray(), gains.toDoubleArray())
            updateUi(this@ForgeEqualizerActivity, -1001, true)
        }
    }

    override fun onPause() {
        super.onPause()
        // Sends any config still stored before the activity leaves the foreground.
        uploadSoundConfig()
    }

    override fun onResume() {
        super.onResume()
        // True only after startScan when no tailor result came back through onNewIntent, so the
        // device returns to the saved gains.
        if (pendingReload) {
            device.setGains(device.settings.currentGains)
            pendingReload = false
        }
        uploadSoundConfig()
    }

    companion object {
        @JvmStatic
        fun updateUi(activity: ForgeEqualizerActivity, preset: Int, uploading: Boolean = false, freshGains: Boolean = false) {
            val equalizer = activity.equalizer
            equalizer.setPresetIndex(activity, preset)

            var couldUpload: Boolean
            if (uploading) {
                // Store the current settings and upload them right away
                val soundConfig = activity.buildSoundConfig()
                val sharedPrefs = activity.getSharedPreferences("data", Context.MODE_PRIVATE)
                val editor      = sharedPrefs.edit()
                editor.putString("sound_config", Gson().toJson(soundConfig))
                editor.apply()

                couldUpload = false
                activity.uploadSoundConfig()
            } else {
                couldUpload = if (freshGains) {
                    val soundConfig = activity.buildSoundConfig()
                    val sharedPrefs = activity.getSharedPreferences("data", Context.MODE_PRIVATE)
                    val editor      = sharedPrefs.edit()
                    editor.putString("sound_config", Gson().toJson(soundConfig))
                    editor.apply()
                    true
                } else {
                    val sharedPrefs = activity.getSharedPreferences("data", Context.MODE_PRIVATE)
                    val config: DeviceSettingsRequest? = try {
                        Gson().fromJson(
                            sharedPrefs.getString("sound_config", null),
                            DeviceSettingsRequest::class.java
                        )
                    } catch (e: JsonSyntaxException) { null }
                    config != null
                }
            }
            // Tailor ID tints the view gold and enables the tailor buttons; without it the preset
            // controls are highlighted instead.
            val custom = equalizer.isTailorId
            activity.equalizerView.setModeTint(if (custom) activity.getColor(R.color.gold) else Color.WHITE)
            activity.presetDropdownButton.setHighlight(!custom)
            // While Tailor ID is on, the dropdown keeps the last preset chosen before it. Otherwise
            // it shows the preset number passed in.
            activity.presetDropdownButton.selectedTag = if (custom) equalizer.nonTailorPresetIndex else preset
            activity.setEnabledAlpha(activity.presetRenameButton, equalizer.isCustomPreset())
            // Save needs both the matching mode and couldUpload, so after applyGains (uploading
            // set) both save buttons are dimmed.
            activity.setEnabledAlpha(activity.presetSaveButton, !custom && couldUpload)
            activity.setEnabledAlpha(activity.presetRevertButton, equalizer.isCustomPreset())

            activity.tailorTextView.setTextColor(if (custom) activity.getColor(R.color.gold) else Color.argb(255, 146, 146, 146))
            activity.setEnabledAlpha(activity.tailorRedoButton, custom)
            activity.setEnabledAlpha(activity.tailorSaveButton, custom && couldUpload)
            activity.setEnabledAlpha(activity.tailorRevertButton, custom)

            // Sends the current gains to the device on every update, then mirrors them into the
            // view band by band. Values are truncated, so 2.7 is shown as 2.
            activity.device.setGains(activity.device.settings.currentGains)

            for ((i, gain) in equalizer.currentGains.withIndex()) {
                activity.equalizerView.setBandValue(i, gain.toInt())
            }
        }
    }
}
