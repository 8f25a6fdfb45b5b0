/*
 * Tracks one Bluetooth earbud device and drives its noise-control, gain and equalizer settings
 * through the Gaia request manager. A caller picks a level with queueCommand. applyCommand
 * compares the wanted ANC on/off state, mode and gain against cached values and sends only the
 * property that differs. Each send parks a completion callback in pendingCallback, which continues
 * the chain until applyNext publishes the resulting level and schedules a debounced refresh.
 * Device data held as byte arrays (model table, battery levels, firmware bytes) is decoded by
 * getters. Connection state changes go through setState, and every change reaches registered
 * EventListeners through notifyListeners.
 */
package com.dorrotia.controlapp.forge

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.SelectBudActivity
import app.devices.DeviceStore
import app.forge.DeviceCallback
import app.forge.DevicePendingUpdateRunnable
import app.forge.ForgeDelayedRefresh
import app.forge.ForgeEqualizerListener
import app.forge.ForgeLinkListener
import app.forge.ForgeMultipointListener
import app.forge.ForgeResyncAction
import app.forge.ForgeSelectionRetry
import app.forge.ForgeSelectionSync
import app.forge.ForgeShutdownAction
import kotlin.math.min
import app.model2.Equalizer2
import app.model2.GestureConfig
import app.file.AppUtils
import app.channel.events.ChannelHandlerGroup
import bytes.ByteUtil
import commands.ConnectRequest
import commands.DeviceValueCommand
import commands.DisconnectRequest
import commands.ForgeCommand
import deviceinfo.DeviceInfoType
import commands.SetGainCommand
import commands.SetPropertyCommand
import features.CurationFeature
import features.FeatureRequest
import features.FeatureState
import features.GainState
import features.ModeState
import gaia.GaiaClient
import gaia.PublicationManager
import model.ButtonAction
import model.ButtonConfig
import request.Request
import request.RequestCallback

/**
 * The activity is used only during construction, to take its application context and to load the
 * saved equalizer settings.
 */
class EqualizerController(
    activity: SelectBudActivity,
    val connection: ChannelHandlerGroup,
    val device: BluetoothDevice
) {
    val address: String get() = device.address

    val appContext: Context = activity.applicationContext
    /**
     * Listeners are called in the order they were added, and a listener added twice gets each
     * event twice.
     */
    val listeners = ArrayList<EventListener>()
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read once at construction from the "forge_equalizer" preference.
     */
    val settings = loadSettings(activity)
    /**
     * A part with no entry counts as enabled in isPartEnabled, so only an explicit false disables
     * it.
     */
    val partEnabled = mutableMapOf<EarPart, Boolean>()
    /**
     * Kept apart from mainHandler so that scheduleRefresh can clear all of its own pending posts
     * without touching anything else.
     */
    val delayHandler = Handler(Looper.getMainLooper())
    /**
     * Seven gain slots: waitingGains holds the requested values and writtenGains the last values
     * sent. A null written slot forces the next flushGains to send that band.
     */
    var waitingGains: Array<Double?> = arrayOfNulls(7)
    var writtenGains: Array<Double?> = arrayOfNulls(7)
    /**
     * Cached device settings, with null meaning unknown. The apply methods overwrite them before
     * the device confirms, so later comparisons run against the requested values.
     */
    var ancEnabled: Boolean? = null
    var ancModeValue: Int? = null
    var boostLevel: Int? = null
    /**
     * Only setAncLevel writes this, so every change fires ANC_VALUE_CHANGED.
     */
    var ancLevel: Int? = null
        private set
    /**
     * While true, applyNext finishes a chain without scheduling the delayed refresh.
     */
    var deferred = false
    /**
     * Set by queueCommand and cleared by applyNext once no command is queued. While it is set, new
     * commands wait in queuedLevel.
     */
    var applying = false
    /**
     * Holds a single command, so when several commands arrive during one chain, only the last
     * survives.
     */
    var queuedLevel: Int? = null
    var cachedFlag: Boolean? = null
    var cachedValue: Int? = null
    var pendingValue: Int? = null
    /**
     * Set to 1, 4 or 6 by sendAncFeature, sendMode and sendGain respectively, next to the callback
     * that continues the chain.
     */
    var pendingCommand: Int? = null
    /**
     * There is one slot only, so each send replaces the callback of the one before it.
     */
    var pendingCallback: (() -> Unit)? = null
    var pendingFlag: Boolean? = null
    /**
     * Set to 1 by connect. Value 2 is required by isPartEnabled, and value 0 clears the cached
     * settings in setState.
     */
    var connectionState = 0
    var firmwareVersion: String? = null
    /**
     * Byte 0 of modeTable selects the DeviceModel. partLevelBytes is indexed by EarPart.value.
     * fwBytes is decoded by the equalizer getter.
     */
    var modeTable: ByteArray? = null
    var partLevelBytes: ByteArray? = null
    var fwBytes: ByteArray? = null
    var statusBytes: ByteArray? = null
    var optionBytes: ByteArray? = null
    var settingsBytes: ByteArray? = null

    init {
        setAncLevel(null)
    }

    /**
     * gainListener is never subscribed; it serves as the delegate for the connect callback. The
     * other seven are subscribed in connect and unsubscribed in registerPublications.
     */
    val gainListener = DeviceCallback(this)
    val modeListener = ForgeLinkListener(this)
    val batteryListener = ForgeButtonListener(this)
    val stateListener = ForgeVersionListener(this)
    val featureListener = ForgeDataListener(this)
    val ancListener = ForgeEqualizerListener(this)
    val deviceListener = ForgeMultipointListener(this)
    val eventListener = ForgeDeviceEventListener(this)

    /**
     * Delivered to every registered EventListener through notifyListeners.
     */
    enum class ControllerEvent {
        STATE_CHANGED,
        CONNECTION_STATUS_CHANGED,
        FIRMWARE_VERSION_CHANGED,
        BUTTON_CONFIG_CHANGED,
        MODEL_CHANGED,
        ANC_VALUE_CHANGED,
        LEAKTHROUGH_MODE_CHANGED,
        LEAKTHROUGH_ON_OFF_CHANGED,
        TIMER_STATUS_CHANGED,
        BATTERY_LEVELS_CHANGED,
        EAR_DETECTION_ON_OFF_CHANGED,
        SIDETONE_ON_OFF_CHANGED,
        MULTIPOINT_ON_OFF_CHANGED
    }

    /**
     * Numeric codes as sent with sendMode. Codes 5 and 6 have no entry.
     */
    enum class AncMode(val value: Int) {
        COMFORT(1), BALANCED(2), VOCAL(3), EXERCISE(4), TRAFFIC(7);

        companion object {
            /**
             * Returns null for any code not listed, such as 5 or -1.
             */
            @JvmStatic
            fun fromValue(value: Int): AncMode? = values().firstOrNull { it.value == value }
        }
    }

    /**
     * Byte 0 of modeTable maps to these codes. Code 5 has no entry, so findByValue(5) gives null.
     */
    enum class DeviceModel(val value: Int) {
        LOW_LEVEL_BLACK(0), LOW_LEVEL_WHITE(1), HIGH_LEVEL_BLACK(2), HIGH_LEVEL_WHITE(3), HIGH_LEVEL_RED(
            4
        ),
        HIGH_LEVEL_BLUE(6);

        /**
         * Full name including colour, one per model.
         */
        fun dbName(): String {
            return when (this) {
                LOW_LEVEL_BLACK -> "FORGE Black"
                LOW_LEVEL_WHITE -> "FORGE White"
                HIGH_LEVEL_BLACK -> "FORGE NC Black"
                HIGH_LEVEL_WHITE -> "FORGE NC White"
                HIGH_LEVEL_RED -> "FORGE NC Red"
                HIGH_LEVEL_BLUE -> "FORGE NC Blue"
            }
        }

        /**
         * Drops the colour: the three LOW_LEVEL models give "FORGE" and the four HIGH_LEVEL models
         * give "FORGE NC".
         */
        fun levelName(): String {
            return when (this) {
                LOW_LEVEL_BLACK -> "FORGE"
                LOW_LEVEL_WHITE -> "FORGE"
                HIGH_LEVEL_BLACK -> "FORGE NC"
                HIGH_LEVEL_WHITE -> "FORGE NC"
                HIGH_LEVEL_RED -> "FORGE NC"
                HIGH_LEVEL_BLUE -> "FORGE NC"
            }
        }

        companion object {
            fun findByValue(value: Int): DeviceModel? =
                DeviceModel.values().find { it.value == value }
        }
    }

    /**
     * value is the byte index into partLevelBytes.
     */
    enum class EarPart(val value: Int) {
        BOX(0), LEFT(1), RIGHT(2)
    }

    /**
     * Receives each ControllerEvent passed to notifyListeners.
     */
    interface EventListener {
        fun onEvent(event: ControllerEvent)
    }

    /**
     * Falls back to Equalizer2.createDefault() when the preference is missing, because Gson
     * returns null for null input. It also falls back when the stored value fails isValid or is
     * malformed JSON.
     */
    private fun loadSettings(activity: SelectBudActivity): Equalizer2 =
        try {
            val json = activity.getSharedPreferences("data", 0).getString("forge_equalizer", null)
            val value = Gson().fromJson(json, Equalizer2::class.java)
            if (value != null && value.isValid) value else Equalizer2.createDefault()
        } catch (exception: JsonSyntaxException) {
            Equalizer2.createDefault()
        }

    /**
     * Turns ANC on with the mode saved under "forge_anc_mode". A missing or unknown code becomes
     * BALANCED. At most one request goes out per step, each step continuing in its callback, and
     * every path ends in applyNext.
     */
    fun applyAncMode() {
        val prevEnabled = ancEnabled
        val prevMode = ancModeValue
        val prefs = appContext.getSharedPreferences("data", 0)
        ancEnabled = true
        ancModeValue =
            (AncMode.fromValue(prefs.getInt("forge_anc_mode", -1)) ?: AncMode.BALANCED).value
        // Enabling comes first. The mode is sent from the enable callback only if it also changed.
        if (prevEnabled != ancEnabled) {
            sendAncFeature(ancEnabled!!) {
                if (prevMode != ancModeValue) {
                    sendMode(ancModeValue!!, ForgeRefreshAction(this))
                } else {
                    applyNext()
                }
            }
        } else if (prevMode != ancModeValue) {
            sendMode(ancModeValue!!) {
                applyNext()
            }
        } else {
            applyNext()
        }
    }

    /**
     * Ends or continues a chain. With nothing queued, it publishes the level derived from the
     * cached settings, clears applying and schedules a refresh. Otherwise it starts the queued
     * command while applying stays set.
     */
    fun applyNext() {
        val pending = queuedLevel
        if (pending == null) {
            setAncLevel(getLevelIndex())
            applying = false
            if (deferred) {
                return
            }
            scheduleRefresh()
        } else {
            queuedLevel = null
            applyCommand(pending)
        }
    }

    /**
     * Command 19 turns ANC off, 20 selects the noise mode and 21 applies the saved ANC mode. Any
     * other value is an index into the active gain table. Every branch ends in applyNext, either
     * directly or from a request callback.
     */
    fun applyCommand(command: Int) {
        val appCtx = appContext
        when (command) {
            19 -> disableAnc()
            20 -> {
                val prevEnabled = ancEnabled
                val prevMode = ancModeValue
                ancEnabled = true
                // Without a known firmware version nothing is sent: ancEnabled is restored and the
                // next queued command runs.
                ancModeValue = if (firmwareVersion != null) {
                    val supportsNoiseMode =
                        AppUtils.compareVersions(firmwareVersion!!, "1.0.0.7") >= 0
                    if (supportsNoiseMode) {
                        val prefs = appContext.getSharedPreferences("data", 0)
                        (AncMode.fromValue(prefs.getInt("forge_sound_noise_mode", -1))
                            ?: AncMode.COMFORT).value
                    } else {
                        1
                    }
                } else {
                    ancEnabled = prevEnabled
                    applyNext()
                    return
                }

                val modItr = prevMode
                if (prevEnabled != ancEnabled) {
                    sendAncFeature(ancEnabled!!, ForgeSelectionSync(this, modItr))
                } else if (prevMode != ancModeValue) {
                    sendMode(ancModeValue!!, ForgeResyncAction(this))
                } else {
                    applyNext()
                }
            }

            21 -> applyAncMode()
            else -> {
                // Only one property is sent directly. Enable takes precedence over mode, and mode
                // over gain; the callback objects handle the rest.
                val prevEnabled = ancEnabled
                val prevMode = ancModeValue
                val prevBoost = boostLevel
                ancEnabled = true
                ancModeValue = (AncMode.fromValue(
                    appCtx.getSharedPreferences("data", 0).getInt("forge_anc_mode", -1)
                ) ?: AncMode.BALANCED).value
                // The booster preference picks the table. For example, command 3 gives 96 from
                // NORMAL_GAIN_LEVELS or 225 from BOOSTER_GAIN_LEVELS.
                boostLevel = (if (appCtx.getSharedPreferences(
                        "data",
                        0
                    ).getBoolean("forge_leakthrough_booster", false)
                ) BOOSTER_GAIN_LEVELS else NORMAL_GAIN_LEVELS)[command]
                if (prevEnabled != ancEnabled) {
                    sendAncFeature(ancEnabled!!, ForgeSelectionRetry(this, prevMode))
                } else if (prevMode != ancModeValue) {
                    sendMode(ancModeValue!!, ForgeDelayedRefresh(this))
                } else if (prevBoost != boostLevel) {
                    sendGain(boostLevel!!, ForgeShutdownAction(this))
                } else {
                    applyNext()
                }
            }
        }
    }

    /**
     * Maps the cached settings back to a command number: 19 for off, and 20 for modes 1 and 7.
     * Otherwise it returns the table index matching boostLevel. It returns null when any needed
     * value is unknown.
     */
    fun getLevelIndex(): Int? {
        val enabled = ancEnabled ?: return null
        if (!enabled) {
            return 19
        }

        val mode = ancModeValue ?: return null
        if (mode == 1 || mode == 7) {
            return 20
        }

        val level = boostLevel ?: return null
        val booster = appContext.getSharedPreferences(
            "data",
            0
        ).getBoolean("forge_leakthrough_booster", false)
        (if (booster) BOOSTER_GAIN_LEVELS else NORMAL_GAIN_LEVELS).forEachIndexed { index, value ->
            if (level >= value) {
                return index
            }
        }

        return null
    }

    /**
     * Pads fwBytes with zeros to six bytes and splits them into two three-byte bands. For example,
     * bytes [a,b,c,d] become [a,b,c] and [d,0,0]. Bytes past the sixth are ignored.
     */
    val equalizer: GestureConfig?
        get() {
            val bytes = fwBytes ?: return null
            val byteList = ArrayList<Byte>(bytes.size)
            for (b in bytes) {
                byteList.add(b)
            }
            while (byteList.size < 6) {
                byteList.add(0)
            }
            return GestureConfig(
                GestureConfig.EqBand(
                    byteList.subList(0, 3).toByteArray()
                ),
                GestureConfig.EqBand(
                    byteList.subList(3, 6).toByteArray()
                )
            )
        }

    /**
     * A name stored in DeviceStore wins. Otherwise the two advertised names are shortened and any
     * other name is returned as is.
     */
    val deviceName: String?
        get() {
            val storage = DeviceStore(appContext)
            var name = storage.getDeviceName(address)
            if (name == null) {
                name = when (device.name) {
                    "XROUND FORGE" -> "FORGE"
                    "XROUND FORGE NC" -> "FORGE NC"
                    else -> device.name
                }
            }
            return name
        }

    /**
     * Returns null only when the mode is unknown. A known but unlisted code reads as BALANCED.
     */
    val ancMode: AncMode?
        get() {
            val mode = ancModeValue ?: return null
            return AncMode.fromValue(mode) ?: AncMode.BALANCED
        }

    val model: DeviceModel?
        get() {
            val table = modeTable ?: return null
            return DeviceModel.findByValue(table[0].toInt())
        }

    /**
     * A byte of 0xFF yields null. For the case, the byte indexes BOX_BATTERY_LEVELS, so byte 3
     * gives 45. For an earbud, the byte is used as the level directly.
     */
    fun getPartLevel(part: EarPart): Int? {
        val levels = partLevelBytes ?: return null
        val level = levels[part.value]
        // 0xFF marks a level that is not available
        return if ((level.toInt() and 0xFF) == 255) {
            null
        } else if (part == EarPart.BOX) {
            BOX_BATTERY_LEVELS[level.toInt()]
        } else {
            level.toInt()
        }
    }

    /**
     * The case level is returned unchanged. For earbuds, the requested side must be known, and the
     * result is then the lower of the two rounded levels, or the only known one.
     */
    fun getBatteryLevel(part: EarPart): Int? {
        if (part == EarPart.BOX) {
            return getPartLevel(part)
        }

        // Earbud levels are rounded up to the next multiple of ten
        var leftLevel = getPartLevel(EarPart.LEFT)?.let { (it + 9) / 10 * 10 }
        if (part == EarPart.LEFT && leftLevel == null) {
            return null
        }

        var rightLevel = getPartLevel(EarPart.RIGHT)?.let { (it + 9) / 10 * 10 }
        if (part == EarPart.RIGHT && rightLevel == null) {
            return null
        }

        // With left 47 and right 81, both sides report min(50, 90) = 50.
        return if (leftLevel != null && rightLevel != null) {
            min(leftLevel, rightLevel)
        } else {
            leftLevel ?: rightLevel
        }
    }

    /**
     * Null until modeTable is known. It is true for the four HIGH_LEVEL models.
     */
    val isHighLevel: Boolean?
        get() {
            val model = model ?: return null
            return model == DeviceModel.HIGH_LEVEL_BLACK ||
                    model == DeviceModel.HIGH_LEVEL_WHITE ||
                    model == DeviceModel.HIGH_LEVEL_RED ||
                    model == DeviceModel.HIGH_LEVEL_BLUE
        }

    /**
     * Requires connection state 2 in addition to the per-part flag.
     */
    fun isPartEnabled(part: EarPart): Boolean =
        connectionState == 2 && (partEnabled[part] ?: true)

    fun notifyListeners(event: ControllerEvent) {
        listeners.forEach { it.onEvent(event) }
    }

    /**
     * Does nothing when the value is unchanged, so listeners only hear real changes.
     */
    fun setAncLevel(level: Int?) {
        if (level == ancLevel) {
            return
        }
        ancLevel = level
        Log.i("xxx", "** value: ${if (level != null) level else "null"}")
        notifyListeners(ControllerEvent.ANC_VALUE_CHANGED)
    }

    /**
     * Repeating the current state does nothing and sends no event.
     */
    fun setState(state: Int) {
        if (state == connectionState) {
            return
        }
        connectionState = state
        // State 0 drops everything known about the device settings
        if (state == 0) {
            // Fresh null gain slots make the next flushGains resend every band after reconnecting.
            waitingGains = arrayOfNulls(7)
            writtenGains = arrayOfNulls(7)
            ancEnabled = null
            ancModeValue = null
            boostLevel = null
            setAncLevel(null)
        }
        Log.i("xxx", "state = $state")
        notifyListeners(ControllerEvent.STATE_CHANGED)
    }

    /**
     * Replaces every requested gain and immediately sends the ones that changed.
     */
    fun setGains(gains: DoubleArray) {
        waitingGains = gains.map<Double?> { it }.toTypedArray()
        flushGains()
    }

    /**
     * Packs the value into a two-byte buffer with ByteUtil.writeShort before sending.
     */
    fun sendValue(value: Int) {
        val requestBytes = ByteArray(2)
        ByteUtil.writeShort(value, 0, requestBytes)
        sendRequest(DeviceValueCommand(connection, 2, requestBytes))
    }

    /**
     * Throws RuntimeException when GaiaClient.instance is null.
     */
    fun <R, P, E> sendRequest(request: Request<R, P, E>) {
        val client = GaiaClient.instance
            ?: throw RuntimeException("GaiaClientService.getRequestManager: must call GaiaClientService.prepare() first")
        client.requestManager.execute(appContext, request)
    }

    /**
     * Returns null until the model is known. Otherwise it returns a fixed resource id for each
     * model and part.
     */
    fun getPartDrawable(part: EarPart): Int? {
        return when (model ?: return null) {
            DeviceModel.LOW_LEVEL_BLACK -> when (part) {
                EarPart.BOX -> 2131165363
                EarPart.LEFT -> 2131165364
                EarPart.RIGHT -> 2131165365
            }

            DeviceModel.LOW_LEVEL_WHITE -> when (part) {
                EarPart.BOX -> 2131165368
                EarPart.LEFT -> 2131165369
                EarPart.RIGHT -> 2131165370
            }

            DeviceModel.HIGH_LEVEL_BLACK -> when (part) {
                EarPart.BOX -> 2131165339
                EarPart.LEFT -> 2131165340
                EarPart.RIGHT -> 2131165341
            }

            DeviceModel.HIGH_LEVEL_WHITE -> when (part) {
                EarPart.BOX -> 2131165357
                EarPart.LEFT -> 2131165358
                EarPart.RIGHT -> 2131165359
            }

            DeviceModel.HIGH_LEVEL_RED -> when (part) {
                EarPart.BOX -> 2131165351
                EarPart.LEFT -> 2131165352
                EarPart.RIGHT -> 2131165353
            }

            DeviceModel.HIGH_LEVEL_BLUE -> when (part) {
                EarPart.BOX -> 2131165345
                EarPart.LEFT -> 2131165346
                EarPart.RIGHT -> 2131165347
            }
        }
    }

    /**
     * Clearing first debounces the refresh: several calls within 400 ms leave a single
     * DevicePendingUpdateRunnable, run 400 ms after the last call.
     */
    fun scheduleRefresh() {
        delayHandler.apply {
            removeCallbacksAndMessages(null)
            postDelayed(DevicePendingUpdateRunnable(this@EqualizerController, 0), 400L)
        }
    }

    /**
     * Subscribes the listeners and links to the device (state 1). Once the link is up, the model
     * and battery levels are read and gainListener completes (state 2); if the device can't be
     * reached, its error path gives state 3.
     */
    fun connect() {
        setState(1)
        val publications = GaiaClient.getPublicationManager()
        arrayOf(modeListener, batteryListener, stateListener, featureListener, ancListener, deviceListener, eventListener)
            .forEach { publications.subscribe(it) }
        // Everything except onComplete is delegated to gainListener. onComplete first requests the
        // model and battery levels, so those reads follow a successful link.
        sendRequest(ConnectRequest(device, object : RequestCallback<Void, Void, ButtonAction> by gainListener {
            override fun onComplete(result: Void?) {
                sendRequest(ForgeCommand(connection, DeviceInfoType.MODEL))
                sendRequest(ForgeCommand(connection, DeviceInfoType.BATTERY_LEVELS))
                gainListener.onComplete(result)
            }
        }))
    }

    fun disconnect() {
        sendRequest(DisconnectRequest())
    }

    fun addListener(subscriber: EventListener) {
        listeners.add(subscriber)
    }

    fun removeListener(subscriber: EventListener) {
        listeners.remove(subscriber)
    }

    /**
     * Removes the seven subscriptions that connect adds. gainListener is not among them.
     */
    fun registerPublications() {
        val publicationManager: PublicationManager = GaiaClient.getPublicationManager()
        publicationManager.unsubscribe(modeListener)
        publicationManager.unsubscribe(batteryListener)
        publicationManager.unsubscribe(stateListener)
        publicationManager.unsubscribe(featureListener)
        publicationManager.unsubscribe(ancListener)
        publicationManager.unsubscribe(deviceListener)
        publicationManager.unsubscribe(eventListener)
    }

    /**
     * Sends only bands whose requested value differs from the last one written. For example, band
     * 2 requested again at 3.0 after 3.0 was written sends nothing. writtenGains is updated before
     * the request goes out.
     */
    fun flushGains() {
        for (index in waitingGains.indices) {
            val gain = waitingGains[index] ?: continue
            val lastWritten = writtenGains[index]
            if (lastWritten == null || gain != lastWritten) {
                writtenGains[index] = gain
                sendRequest(SetGainCommand(gain, index))
            }
        }
    }

    /**
     * Sends the given value as both arguments of GainState.
     */
    fun sendGain(index: Int, callback: () -> Unit) {
        val request = SetPropertyCommand(ButtonConfig.GAIN, GainState(index, index))
        pendingCommand = 6
        pendingCallback = callback
        sendRequest(request)
    }

    /**
     * The callback runs when the device answers and continues the apply chain.
     */
    fun sendMode(mode: Int, callback: () -> Unit) {
        val request = SetPropertyCommand(
            ButtonConfig.MODE,
            ModeState(mode)
        )
        pendingCommand = 4
        pendingCallback = callback
        sendRequest(request)
    }

    /**
     * This single request covers both enabling and disabling ANC.
     */
    fun sendAncFeature(enabled: Boolean, callback: () -> Unit) {
        val request = SetPropertyCommand(
            ButtonConfig.AC_FEATURE_STATE,
            FeatureRequest(
                CurationFeature.ANC,
                if (enabled) FeatureState.ENABLED else FeatureState.DISABLED
            )
        )
        pendingCommand = 1
        pendingCallback = callback
        sendRequest(request)
    }

    /**
     * Starts the command at once when idle. During a chain it parks the command for applyNext,
     * replacing any earlier parked one.
     */
    fun queueCommand(command: Int) {
        if (applying) {
            queuedLevel = command
        } else {
            applying = true
            applyCommand(command)
        }
    }

    /**
     * An unknown (null) state is treated as on, so a disable request is still sent.
     */
    fun disableAnc() {
        if (ancEnabled == false) {
            applyNext()
        } else {
            ancEnabled = false
            sendAncFeature(false) {
                applyNext()
            }
        }
    }

    companion object {

        /**
         * Gain values indexed by the command level, from 255 down to 0 in twenty descending steps,
         * used when the booster preference is on.
         */
        val BOOSTER_GAIN_LEVELS: Array<Int> = arrayOf(
            255,
            245,
            235,
            225,
            215,
            205,
            195,
            180,
            165,
            150,
            135,
            120,
            105,
            90,
            75,
            60,
            45,
            30,
            15,
            0
        )
        /**
         * Twenty descending gain values used without the booster. The final 0 lets any
         * non-negative level match in getLevelIndex.
         */
        val NORMAL_GAIN_LEVELS: Array<Int> =
            arrayOf(135, 120, 108, 96, 85, 76, 68, 61, 54, 48, 43, 38, 34, 30, 27, 24, 21, 18, 15, 0)
        val UPPER_LEVEL_TABLE: Array<Int> =
            arrayOf(10, 11, 12, 13, 13, 14, 14, 15, 15, 16, 16, 16, 17, 17, 17, 17, 18, 18, 18, 19, 20)
        val LOWER_LEVEL_TABLE: Array<Int> =
            arrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 4, 5, 7, 10, 13, 18, 19, 20)
        /**
         * Indexed by the raw case battery byte. Bytes 6 and 7 both map to 100.
         */
        val BOX_BATTERY_LEVELS: List<Int> = listOf(0, 10, 25, 45, 65, 80, 100, 100)
    }

    /**
     * Turns battery levels into display text and drawable resources.
     */
    object BatteryHelper {

        /**
         * For example, 47 becomes "47%". A null level gives null.
         */
        @JvmStatic
        fun batteryText(level: Int?): String? =
            if (level != null) "$level%" else null

        /**
         * The case and the earbuds use different thresholds. Below the lowest band, the red icon
         * appears only when low is true, and otherwise the result is null.
         */
        @JvmStatic
        fun batteryIcon(part: EarPart, level: Int?, low: Boolean): Int? {
            if (level == null) return null
            return when {
                // For example, a case at 45 gets ic_battery_4_2. Only exactly 100 gets the full
                // icon.
                part == EarPart.BOX -> when {
                    level == 100 -> R.drawable.ic_battery_4_4
                    level >= 65 -> R.drawable.ic_battery_4_3
                    level >= 25 -> R.drawable.ic_battery_4_2
                    low -> R.drawable.ic_battery_4_1_red
                    else -> null
                }

                else -> when {
                    // For example, an earbud at 30 with low false gets no icon, while 35 gets
                    // ic_battery_4_2.
                    level >= 80 -> R.drawable.ic_battery_4_4
                    level >= 65 -> R.drawable.ic_battery_4_3
                    level >= 35 -> R.drawable.ic_battery_4_2
                    low -> R.drawable.ic_battery_4_1_red
                    else -> null
                }
            }
        }
    }

}
