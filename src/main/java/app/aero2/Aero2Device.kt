/*
 * Represents one Bluetooth headset to the device SDK. It builds the SDK's device record, starts a
 * connection through the shared connector, and tracks a numeric connection state whose setter does
 * the setup and teardown for each value. SDK callbacks arrive on listeners and are moved onto the
 * main thread through this object's MainScope. From there they update local caches and are sent to
 * `app.aeroProManager`'s channel as named method calls, and to registered `StateListener`s. ANC
 * and equalizer writes are coalesced so only one of each is in flight; the newest request waiting
 * behind it is sent when the device answers.
 */
package app.aero2

import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.bluetooth.callback.StateChangeRunnable
import app.bud.control.ActionRunnable
import app.device.control.LorvevelConnector
import app.device.control.LorvevelSdkManager
import app.device.control.SdkBaseControl
import app.file.AppUtils
import app.tasks.DispatchTask
import com.lorvevel.sdk.api.control.LorvevelDeviceControl
import com.lorvevel.sdk.api.control.LorvevelDeviceListener
import com.lorvevel.sdk.api.device.LorvevelDevice
import com.lorvevel.sdk.api.device.ApiStrategy
import com.lorvevel.sdk.api.message.LorvevelAncSettings
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg
import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo
import com.lorvevel.sdk.api.message.LorvevelCmdSettings
import com.lorvevel.sdk.api.message.LorvevelEQPayload
import com.lorvevel.sdk.api.message.LorvevelEQSettings
import com.lorvevel.sdk.api.message.LorvevelEQStatusMsg
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl
import com.lorvevel.sdk.api.utils.LorvevelMessageID
import com.lorvevel.sdk.api.utils.LorvevelStatusCode
import com.lorvevel.sdk.api.utils.ConnectionProtocol
import com.lorvevel.sdk.api.utils.FotaStatus
import com.dorrotia.controlapp.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.LinkedList
import kotlin.coroutines.CoroutineContext

class Aero2Device(val app: App, val bluetoothDevice: BluetoothDevice) : CoroutineScope {
    /**
     * Every `launch` below runs in this scope, with `Dispatchers.Main` given explicitly. Mutable
     * fields such as `state`, the pending-write flags and the battery maps are therefore changed
     * on the main thread, whichever thread the SDK used for the callback.
     */
    private val scope = MainScope()
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    val address = bluetoothDevice.address
    /**
     * Suppressed because `bluetoothDevice.name` is read without a permission check at construction
     * time.
     */
    @SuppressLint("MissingPermission")
    val lorvevelDevice: LorvevelDevice = LorvevelDevice().also {
        it.apiStrategy = ApiStrategy().also {
            // 1000 * 90 gives a 90,000 ms connect timeout. Together with up to 3 retries, this is
            // handed to the SDK with the device record.
            it.connectTimeout = 1000 * 90
            it.maxRetryOnFail = 3
        }
        it.deviceName = bluetoothDevice.name
        it.targetAddr = bluetoothDevice.address
        it.preferredProtocol = ConnectionProtocol.PROTOCOL_SPP
    }

    /**
     * Treats an empty firmware string the same as a missing one, so callers only need to check for
     * null.
     */
    val getFirmwareVersion: String?
        get() {
            val version = lorvevelDevice.firmwareVer
            return if (version == null || version.isEmpty()) null else version
        }

    var active = true
    /**
     * The value is set from `connect`, the connection listener and the callbacks posted from here.
     * Each assignment runs the side effects of the new value, but only when it differs from the
     * current one. Assigning 1, 3 or any other value not handled below only notifies listeners and
     * reports it over the channel.
     */
    var state = 0
        set(value) {
            if (value == field) {
                return
            }
            // Going from 1 directly to 0 stores 3 instead. In that case only listeners are
            // notified: no teardown runs and no `reportState` is sent. Example: `connect` sets 1,
            // then status 1021 arrives and assigns 0, so `state` becomes 3.
            if (field == 1 && value == 0) {
                field = 3
                notifyStateChanged(StateChange.STATE_CHANGED)
                return
            }
            field = value
            val deviceControl: LorvevelDeviceControl? = LorvevelSdkManager.instance.deviceControl
            // Value 4 is transient. It notifies listeners, disconnects the shared connector and
            // then reassigns 0. That nested assignment runs the full 0 teardown and reports 0, and
            // the early return means 4 itself is never sent over the channel.
            if (value == 4) {
                Log.i("xxx", "state = $value")
                notifyStateChanged(StateChange.STATE_CHANGED)
                LorvevelSdkManager.instance.connector.also { it.pendingDisconnect = false; it.disconnect() }
                state = 0
                return
            }
            // `field` has already been updated, so this switches on the new value.
            when (state) {
                2 -> {
                    // The flag keeps the receiver from being registered twice if state reaches 2
                    // more than once before going back to 0.
                    if (!receiverRegistered) {
                        receiverRegistered = true
                        app.registerReceiver(bluetoothReceiver, IntentFilter("android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED"))
                    }

                    val bluetoothManager = app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    val bluetoothAdapter: BluetoothAdapter = bluetoothManager.adapter
                    // The A2DP proxy is delivered asynchronously to `A2dpServiceListener`.
                    bluetoothAdapter.getProfileProxy(app, A2dpServiceListener(this), BluetoothProfile.A2DP)
                    // The five global listeners are only registered while connected. The 0 branch
                    // unregisters the same five, so each connect/disconnect cycle leaves none
                    // behind. The cast assumes the SDK control is an `SdkBaseControl`.
                    deviceControl?.apply { (this as SdkBaseControl).registerGlobalListener(twsListener) }
                    deviceControl?.apply { (this as SdkBaseControl).registerGlobalListener(smartSwitchListener) }
                    deviceControl?.apply { (this as SdkBaseControl).registerGlobalListener(ancListener) }
                    deviceControl?.apply { (this as SdkBaseControl).registerGlobalListener(deviceStatusListener) }
                    deviceControl?.apply { (this as SdkBaseControl).registerGlobalListener(deviceListener) }

                    // Returns before the common notify and `reportState` below. For value 2 those
                    // steps are skipped here, and the runnable is posted 600 ms later with the
                    // value and 2.
                    Handler(Looper.getMainLooper()).postDelayed(StateChangeRunnable(value, 2, this), 600)
                    return
                }
                0 -> {
                    if (receiverRegistered) {
                        receiverRegistered = false
                        app.unregisterReceiver(bluetoothReceiver)
                    }

                    deviceControl?.apply { (this as SdkBaseControl).unregisterGlobalListener(twsListener) }
                    deviceControl?.apply { (this as SdkBaseControl).unregisterGlobalListener(smartSwitchListener) }
                    deviceControl?.apply { (this as SdkBaseControl).unregisterGlobalListener(ancListener) }
                    deviceControl?.apply { (this as SdkBaseControl).unregisterGlobalListener(deviceStatusListener) }
                    deviceControl?.apply { (this as SdkBaseControl).unregisterGlobalListener(deviceListener) }

                    // Clearing the caches on disconnect means the battery maps and EQ list are
                    // rebuilt after the next connection. With `eqSettings` null, the next
                    // `writeEqualizer` reads the device's EQ list again.
                    batteryConnected.clear()
                    batteryLevels.clear()
                    eqSettings = null
                }
            }
            Log.i("xxx", "state = $value")
            notifyStateChanged(StateChange.STATE_CHANGED)
            (app.aeroProManager!!.channel.invokeMethod("reportState", value, null))
        }

    /**
     * Sets state 1 first, so a later drop to 0 before connecting is turned into 3 by the setter.
     * The listener is registered before `connect` so no status callback is missed.
     */
    fun connect() {
        state = 1
        val connector = LorvevelSdkManager.instance.connector
        connector.registerConnectionListener(connectionListener)
        try {
            connector.connect(lorvevelDevice)
        } catch (e: Exception) {
            // On a synchronous failure the listener is removed again, so the retry's own `connect`
            // call does not register it a second time.
            connector.unregisterConnectionListener(connectionListener)
            // Retry the connection after a short delay
            Handler(Looper.getMainLooper()).postDelayed(DeviceTask(this@Aero2Device, 0), 1000)
        }
    }

    private val connectionListener: LorvevelConnector.ConnectionListener = object : LorvevelConnector.ConnectionListener {
        override fun onStatusChanged(status: Int) {
            Log.i("xxx", "STATUS: $status")
            // Each status is handled in its own main-thread coroutine, so the setter's side
            // effects never run on the SDK's callback thread. Statuses not listed below are only
            // logged.
            launch(Dispatchers.Main) {
                when (status) {
                    1011 -> state = 1

                    1012 -> {
                        val delayMs = 100L
                        // The 100 ms delay runs the 2-branch of the setter first. That registers
                        // `twsListener` before `getTwsConnectStatus` is called, so the reply can
                        // reach it even with a null per-call listener.
                        Handler(Looper.getMainLooper()).postDelayed({ state = 2; LorvevelSdkManager.instance.deviceControl.getTwsConnectStatus(null) }, delayMs)
                    }

                    1021,
                    1022 -> {
                        // The listener is only removed when `active` is true. Otherwise it stays
                        // registered and keeps receiving later statuses.
                        if (active) {
                            LorvevelSdkManager.instance.connector.unregisterConnectionListener(this@Aero2Device.connectionListener)
                        }
                        state = 0
                    }

                    1031,
                    1032 -> {
                        LorvevelSdkManager.instance.connector.unregisterConnectionListener(this@Aero2Device.connectionListener)
                        state = 3
                    }
                }
            }
        }
    }

    var receiverRegistered = false
    /**
     * Registered only while state is 2. It re-sends the last equalizer curve whenever this
     * headset's A2DP stream switches to playing.
     */
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            // Broadcasts for other devices are ignored by comparing addresses.
            if (intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.address != address) {
                return
            }
            // A missing state extra reads as 0, which matches no branch, so nothing happens.
            when (intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0)) {
                BluetoothA2dp.STATE_PLAYING -> {
                    val frequencyList = this@Aero2Device.frequencies
                    val qList = this@Aero2Device.qValues
                    val gainList = this@Aero2Device.gains
                    // All three lists are set together by `writeEqualizer`, so they are non-null
                    // only after it has been called at least once.
                    if (frequencyList == null || qList == null || gainList == null) {
                        return
                    }
                    writeEqualizer(frequencyList, qList, gainList)
                }
            }
        }
    }

    private val ancListener = object : LorvevelDeviceListener {
        // `onRead` and `onChanged` share this path and differ only in `isRead`. That flag goes to
        // the channel along with the message's own `isPush`.
        fun handle(code: LorvevelStatusCode?, msgBase: LorvevelBaseMsg?, isRead: Boolean) {
            if (code != LorvevelStatusCode.STATUS_SUCCESS || msgBase == null) {
                return
            }
            // Only ANC status messages with a success code are reported; every other global
            // message is dropped here.
            if (msgBase !is LorvevelAncStatusMsg) {
                return
            }
            launch(Dispatchers.Main) {
                // Assumes the message holds a list whose first element is LorvevelAncSettings. An
                // empty list or another type throws inside the coroutine.
                val list = msgBase.msgContent as LinkedList<*>
                val manager = app.aeroProManager!!
                val settings = list[0] as LorvevelAncSettings
                val params = mapOf("filter" to settings.filter, "mode" to settings.ancMode, "gain" to settings.gain, "isRead" to isRead, "isPush" to msgBase.isPush)
                (manager.channel.invokeMethod("reportAnc", params, null))
            }
        }

        override fun onChanged(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            handle(code, msg, false)
        }

        override fun onRead(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            handle(code, msg, true)
        }
    }

    /**
     * Keeps `twsConnected` in step with TWS status messages. It does not notify listeners or
     * report over the channel.
     */
    private val twsListener = object : LorvevelDeviceListener {
        fun handle(code: LorvevelStatusCode?, msgBase: LorvevelBaseMsg?) {
            if (code != LorvevelStatusCode.STATUS_SUCCESS || msgBase == null) {
                return
            }
            if (msgBase.msgID != LorvevelMessageID.TWS_STATUS) {
                return
            }
            // A payload that is not a Boolean sets `twsConnected` to null rather than leaving the
            // previous value.
            twsConnected = msgBase.msgContent as? Boolean
        }

        override fun onChanged(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            handle(code, msg)
        }

        override fun onRead(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            handle(code, msg)
        }
    }

    private val smartSwitchListener = object : LorvevelDeviceListener {
        fun handle(code: LorvevelStatusCode?, msgBase: LorvevelBaseMsg?) {
            if (code != LorvevelStatusCode.STATUS_SUCCESS || msgBase == null) {
                return
            }
            if (msgBase.msgID != LorvevelMessageID.SMART_SWITCH_STATUS) {
                return
            }
            // Non-Int payloads are dropped. The channel gets true only when the value is 2; any
            // other Int reports false.
            val gaming = (msgBase.msgContent as? Int) ?: return
            launch(Dispatchers.Main) {
                (app.aeroProManager!!.channel.invokeMethod("reportGamingModeOnOff", gaming == 2, null))
            }
        }

        override fun onChanged(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            handle(code, msg)
        }

        override fun onRead(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            handle(code, msg)
        }
    }

    /**
     * Both callback kinds are forwarded unchanged to `EnvironmentReportCoroutine` on the main
     * thread.
     */
    private val deviceStatusListener = object : LorvevelDeviceListener {
        override fun onChanged(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            launch(Dispatchers.Main) {
                EnvironmentReportCoroutine(code, msg, this@Aero2Device).report()
            }
        }

        override fun onRead(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            launch(Dispatchers.Main) {
                EnvironmentReportCoroutine(code, msg, this@Aero2Device).report()
            }
        }
    }

    /**
     * Both callback kinds are forwarded unchanged to `CustomReportCoroutine` on the main thread.
     */
    private val deviceListener = object : LorvevelDeviceListener {
        override fun onChanged(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            launch(Dispatchers.Main) {
                CustomReportCoroutine(code, msg, this@Aero2Device).report()
            }
        }

        override fun onRead(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            launch(Dispatchers.Main) {
                CustomReportCoroutine(code, msg, this@Aero2Device).report()
            }
        }
    }

    val batteryThreshold = 30

    /**
     * Maps each firmware-update status to a channel report or a delayed task on the main looper.
     * `STATUS_STARTED` is reported at once, reboot waits 1 s, and success or user cancel wait 3 s.
     * Any other status, including null, reports `FAILED` after 100 ms.
     */
    val otaListener = object : LorvevelFOTAControl.LorvevelFOTAStatusListener {
        override fun onFotaStatusChanged(status: FotaStatus?) {
            launch(Dispatchers.Main) {
                val f = app.aeroProManager
                when (status) {
                    FotaStatus.STATUS_STARTED -> f!!.reportFirmwareUpdateStatus(ConnectStep.STARTED)
                    FotaStatus.STATUS_REBOOT -> {
                        Handler(Looper.getMainLooper()).postDelayed(DeviceTask(this@Aero2Device, 1), 1000)
                    }
                    FotaStatus.STATUS_SUCCEED -> {
                        Handler(Looper.getMainLooper()).postDelayed(DispatchTask(f, 25, this@Aero2Device), 3000)
                    }
                    FotaStatus.USER_CANCELLED -> {
                        Handler(Looper.getMainLooper()).postDelayed(ActionRunnable(1, f!!), 3000)
                    }
                    else -> {
                        Handler(Looper.getMainLooper()).postDelayed({ f!!.reportFirmwareUpdateStatus(ConnectStep.FAILED) }, 100)
                    }
                }
            }
        }

        // Progress is sent as a Double over the channel.
        override fun onFotaProgressChanged(progress: Int) {
            launch(Dispatchers.Main) {
                (app.aeroProManager!!.channel.invokeMethod("reportFirmwareUpdateProgress", progress.toDouble(), null))
            }
        }
    }

    enum class HeadsetColor constructor(val value: Int) {
        BLACK(0),
        WHITE(1);

        /**
         * The display name for each colour is fixed in this `when`, so a new constant must add a
         * branch here for the `when` to stay exhaustive.
         */
        val dbName: String
            get() {
                return when(this) {
                    BLACK -> "AERO PRO Black"
                    WHITE -> "AERO PRO White"
                }
            }
    }

    enum class ConnectStep constructor(val value: Int) {
        STARTED(1),
        SUCCEEDED(2),
        CANCELED(3),
        FAILED(4),
    }

    /**
     * `value` is the key used in the `reportBatteryLevels` map: LEFT is 1, RIGHT is 2.
     * `readBatteryLevels` never fills BOX.
     */
    enum class ChannelSide constructor(val value: Int) {
        BOX(0),
        LEFT(1),
        RIGHT(2),
    }

    var color: HeadsetColor? = null

    /**
     * Both maps are keyed by side and cleared whenever state returns to 0. Being `LinkedHashMap`s,
     * they report entries in insertion order.
     */
    val batteryConnected = LinkedHashMap<ChannelSide, Boolean>()
    val batteryLevels = LinkedHashMap<ChannelSide, Int>()

    val listeners = ArrayList<StateListener>()
    enum class StateChange {
        STATE_CHANGED,
        FIRMWARE_VERSION_CHANGED,
        MODEL_CHANGED,
        BATTERY_LEVEL_CHANGED,
    }

    /**
     * Listeners are called synchronously, in the order they were added, on the calling thread.
     */
    fun notifyStateChanged(change: StateChange) {
        val it = listeners.iterator()
        while (it.hasNext()) {
            val next = it.next()
            next.onStateChanged(change)
        }
    }

    interface StateListener {
        fun onStateChanged(change: StateChange)
    }

    /**
     * Registers a one-shot battery reader with the SDK, then sends a raw command. The reply is
     * handled in `onRead` on the main thread, and failures or non-battery payloads are ignored.
     */
    fun readBatteryLevels() {
        LorvevelSdkManager.instance.deviceControl.getBatteryInfo(object : LorvevelDeviceListener {
            override fun onRead(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
                launch(Dispatchers.Main) {
                    if (code != LorvevelStatusCode.STATUS_SUCCESS) {
                        return@launch
                    }
                    val info = msg?.msgContent as? LorvevelBatteryInfo ?: return@launch
                    // The SDK reports master and slave levels, so they are mapped to left and
                    // right by which side is the agent. Example: `isAgentRight` true, master 80,
                    // slave -1 gives LEFT -1 (not connected) and RIGHT 80 (connected).
                    val masterIsLeft = !LorvevelSdkManager.instance.isAgentRight
                    val l = if (masterIsLeft) info.masterLevel else info.slaveLevel
                    val r = if (masterIsLeft) info.slaveLevel else info.masterLevel
                    batteryLevels[ChannelSide.LEFT] = l
                    batteryLevels[ChannelSide.RIGHT] = r
                    // A negative level marks that bud as not connected, while the level itself is
                    // still stored and reported.
                    batteryConnected[ChannelSide.LEFT] = l >= 0
                    batteryConnected[ChannelSide.RIGHT] = r >= 0
                    notifyStateChanged(StateChange.BATTERY_LEVEL_CHANGED)

                    (app.aeroProManager!!.channel.invokeMethod("reportBatteryLevels", batteryLevels.map { Pair(it.key.value, it.value) }.toMap(), null))
                }
            }

            override fun onChanged(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            }
        })

        val bytes = AppUtils.intsToBytes(
                0x05.toInt(),
                0x5A, 0x06, 0x00, 0x12, 0x20, 0xD2, 0x00, 0x00, 0x00, 0x00
        )
        sendCommand(bytes)
    }

    /**
     * Wraps the bytes in a custom command with response type set, passing no per-call listener.
     */
    fun sendCommand(bytes: ByteArray) {
        val deviceControl = LorvevelSdkManager.instance.deviceControl
        deviceControl.sendCustomCommand(LorvevelCmdSettings().also { it.setRespType(0x5B.toByte()); it.command = bytes }, null)
    }

    var twsConnected: Boolean? = null
    /**
     * `ancWritePending` and `pendingAncSettings` make ANC writes single-flight. Only the newest
     * request made while a write is outstanding is kept.
     */
    var ancWritePending = false
    var pendingAncSettings: LorvevelAncSettings? = null

    /**
     * While a write is outstanding, a new request replaces any queued one, so intermediate
     * settings are dropped. Example: calls A, B, C in quick succession send A, then C; B is never
     * sent.
     */
    fun writeAnc(settings: LorvevelAncSettings) {
        if (ancWritePending) {
            pendingAncSettings = settings
            return
        }
        ancWritePending = true
        LorvevelSdkManager.instance.deviceControl.setAncSetting(settings, false, object : LorvevelDeviceListener {
            override fun onRead(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            }

            // Only `onChanged` releases the flag. The queued settings are cleared before the
            // recursive call so that call sends them instead of re-queuing them.
            override fun onChanged(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
                launch(Dispatchers.Main) {
                    val settings = pendingAncSettings
                    pendingAncSettings = null
                    ancWritePending = false
                    if (settings != null) {
                        this@Aero2Device.writeAnc(settings)
                    }
                }
            }
        })
    }

    /**
     * The device's EQ list, read once per connection and extended when a new category-101 entry is
     * created. It is null until first read and reset to null when state returns to 0.
     */
    var eqSettings: MutableList<LorvevelEQSettings>? = null
    var eqWritePending = false
    var pendingFrequencies: List<Float>? = null
    var pendingQValues: List<Float>? = null
    var pendingGains: List<Float>? = null

    /**
     * Always the last curve requested, even while it is only queued. The playback receiver
     * re-sends it.
     */
    var frequencies: List<Float>? = null
    var qValues: List<Float>? = null
    var gains: List<Float>? = null

    /**
     * Records the curve, then either queues it behind an outstanding write or starts one. The
     * first write after connecting first fetches the device's EQ list, and only then writes. Every
     * path ends in `flushPendingEqualizer`, which clears the flag and sends any queued curve.
     */
    fun writeEqualizer(frequencies: List<Float>, qValues: List<Float>, gains: List<Float>) {
        this.frequencies = frequencies
        this.qValues = qValues
        this.gains = gains

        if (eqWritePending) {
            this.pendingFrequencies = frequencies
            this.pendingQValues = qValues
            this.pendingGains = gains
            return
        }
        eqWritePending = true
        // The fetch happens only while the cache is empty. A failed fetch leaves it null, so the
        // next write tries again.
        if (eqSettings == null) {
            LorvevelSdkManager.instance.getPeqControl().getAllEQSettings(object : LorvevelDeviceListener {
                override fun onChanged(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
                }

                override fun onRead(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
                    launch(Dispatchers.Main) {
                        if (code == LorvevelStatusCode.STATUS_SUCCESS && msg is LorvevelEQStatusMsg) {
                            eqSettings = (msg.msgContent as LinkedList<*>).filterIsInstance<LorvevelEQSettings>().toMutableList()
                            writeEqualizer2(frequencies, qValues, gains)
                        } else {
                            flushPendingEqualizer()
                        }
                    }
                }
            })
        } else {
            writeEqualizer2(frequencies, qValues, gains)
        }
    }

    /**
     * Returns without writing if the EQ list is not loaded.
     */
    fun writeEqualizer2(frequencies: List<Float>, qValues: List<Float>, gains: List<Float>) {
        val eqSettings = this.eqSettings ?: return
        // The payload index is one-based. If a category-101 entry exists at list position i, index
        // is i + 1. Otherwise `create` is true and index is size + 1. Example: three entries, none
        // in category 101, gives index 4; a match at position 1 gives index 2.
        var index = -1
        for (i in eqSettings.indices) {
            if (eqSettings[i].categoryId == 101) {
                index = i + 1
                break
            }
        }
        val create = index < 0
        if (create) {
            index = eqSettings.size + 1
        }
        LorvevelSdkManager.instance.getPeqControl().setEQSetting(
                101,
                LorvevelEQPayload().also { payload ->
                    payload.index = index
                    // `frequencies` drives the loop while `gains` and `qValues` are read at the
                    // same positions, so all three lists must be the same length. `bandCount`
                    // comes from `gains.size`.
                    payload.bandCount = gains.size
                    payload.sampleRate = 44100
                    payload.setAllSampleRates(intArrayOf(
                            44100,
                            48000,
                            88200,
                            96000,
                    ))
                    payload.leftGain = -4f
                    payload.iirParams = LinkedList<LorvevelEQPayload.EQIDParam>()
                    for (i in frequencies.indices) {
                        payload.iirParams.add(
                                LorvevelEQPayload.EQIDParam().also {
                                    it.bandType = 2
                                    it.frequency = frequencies[i]
                                    it.gainValue = gains[i]
                                    it.qValue = qValues[i]
                                }
                        )
                    }
                },
                true,
                object : LorvevelDeviceListener {
                    override fun onChanged(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
                        launch(Dispatchers.Main) {
                            // After a successful create, the returned settings are added to the
                            // cache. The next write then finds category 101 and updates that entry
                            // instead of creating another.
                            if (code == LorvevelStatusCode.STATUS_SUCCESS && create) {
                                val eqStatusMsg = msg as? LorvevelEQStatusMsg ?: run {
                                    flushPendingEqualizer()
                                    return@launch
                                }
                                val eqSettingList = eqStatusMsg.msgContent as LinkedList<*>
                                this@Aero2Device.eqSettings?.add(eqSettingList[0] as LorvevelEQSettings)
                            }
                            flushPendingEqualizer()
                        }
                    }

                    override fun onRead(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
                    }
                }
        )
    }

    /**
     * Takes and clears the queue and the in-flight flag before re-entering `writeEqualizer`.
     * Otherwise that call would see the flag still set and just queue the curve again. With
     * nothing queued, it only releases the flag.
     */
    fun flushPendingEqualizer() {
        val frequencies = pendingFrequencies
        val qValues = pendingQValues
        val gains = pendingGains
        pendingFrequencies = null
        pendingQValues = null
        pendingGains = null
        eqWritePending = false
        if (frequencies != null && qValues != null && gains != null) {
            writeEqualizer(frequencies, qValues, gains)
        }
    }
}
