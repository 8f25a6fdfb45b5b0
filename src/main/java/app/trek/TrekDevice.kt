/*
 * Wraps one paired Bluetooth headset for the app: it drives the SDK connection, keeps a numeric
 * connection state, and relays ANC, equalizer, battery, TWS and firmware-update results to the
 * app's method channel and to registered StateListener objects. A connect() call registers a
 * connection listener whose status codes feed setState. Entering state 2 registers the broadcast
 * receiver and four global SDK listeners, and state 0 removes them again. Most SDK callbacks hop
 * onto the main dispatcher before touching fields, so the ANC and EQ busy flags and their pending
 * slots change on one thread. ANC and EQ writes are serialized: while one is in flight, a newer
 * request replaces the pending one and is sent when the reply arrives.
 */
package app.trek

import android.annotation.SuppressLint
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

import app.device.control.LorvevelConnector
import app.device.control.LorvevelSdkManager
import app.device.control.SdkBaseControl
import app.bud.control.ActionRunnable
import app.rennorio.internal.DelayedAction
import app.dispatch.DeferredTask
import app.tasks.DispatchTask
import app.file.AppUtils

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedList

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class TrekDevice(val app: App, val bluetoothDevice: BluetoothDevice) : CoroutineScope {
    private val scope = MainScope()
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    /**
     * Only STATE_CHANGED and BATTERY_LEVEL_CHANGED are dispatched from this class; listeners
     * receive just the event and must read the new values from the device fields.
     */
    enum class Event { STATE_CHANGED, FIRMWARE_VERSION_CHANGED, MODEL_CHANGED, BATTERY_LEVEL_CHANGED }
    enum class Color2(val value: Int) {
        BLACK(0), WHITE(1);
        val dbName get() = when (this) {
            BLACK -> "TREK Black"
            WHITE -> "TREK White"
        }
    }
    /**
     * value is the integer key used in the reportBatteryLevels map; readBatteryLevels fills only
     * LEFT and RIGHT, never BOX.
     */
    enum class Side(val value: Int) { BOX(0), LEFT(1), RIGHT(2) }
    /**
     * Only STARTED is handed to sendFirmwareUpdateStatus directly in this class; the other
     * statuses are handled by the delayed runnables in otaListener.
     */
    enum class OtaStatus(val value: Int) { STARTED(1), SUCCEEDED(2), CANCELED(3), FAILED(4) }
    interface StateListener { fun onStateChanged(event: Event) }

    val batteryThreshold = 30

    /**
     * The suppression covers reading bluetoothDevice.name, which Android guards with a Bluetooth
     * permission, so the caller must already hold it when constructing this object.
     */
    @SuppressLint("MissingPermission")
    val lorvevelDevice = LorvevelDevice().apply {
        apiStrategy = ApiStrategy().apply {
            // Connection attempts use a timeout of 90000 in the SDK's units and up to three
            // retries, and prefer SPP as the transport.
            connectTimeout = 90000
            maxRetryOnFail = 3
        }
        deviceName = bluetoothDevice.name
        targetAddr = bluetoothDevice.address
        preferredProtocol = ConnectionProtocol.PROTOCOL_SPP
    }

    val address: String = bluetoothDevice.address
    val listeners = ArrayList<StateListener>()
    var color: Color2? = null
    @JvmField
    var state = 0
    /**
     * When true, statuses 1021 and 1022 also unregister the connection listener before the state
     * drops to 0; when false the listener stays and later statuses keep driving the state.
     */
    var autoReconnect = true
    /**
     * Stays null until a successful TWS_STATUS message arrives; content that is not a Boolean
     * resets it to null.
     */
    var twsStatus: Boolean? = null
    /**
     * True from setAncSetting until its onChanged reply; pendingAnc then holds only the newest
     * request made meanwhile, so intermediate ones are dropped.
     */
    private var ancUpdating = false
    private var pendingAnc: LorvevelAncSettings? = null
    /**
     * Cached EQ slots read from the device; null forces a getAllEQSettings read before the next
     * write, and state 0 resets it.
     */
    private var eqSettings: MutableList<LorvevelEQSettings>? = null
    private var eqBusy = false
    /**
     * Last requested equalizer, kept even while a write is deferred, so A2DP reconnects and
     * playing-state broadcasts can re-send the newest curve.
     */
    private var frequencies: List<Float>? = null
    private var qValues: List<Float>? = null
    private var gains: List<Float>? = null
    /**
     * Replaced wholesale by each request made while eqBusy is true; applyPendingEq consumes and
     * clears them.
     */
    private var pendingFrequencies: List<Float>? = null
    private var pendingQValues: List<Float>? = null
    private var pendingGains: List<Float>? = null
    private var receiverRegistered = false
    /**
     * Insertion order is kept, so once filled the reported map lists LEFT before RIGHT.
     */
    val batteryLevels = LinkedHashMap<Side, Int>()
    val batteryConnected = LinkedHashMap<Side, Boolean>()

    /**
     * Both a missing and an empty version string from the SDK read as null.
     */
    val firmwareVersion: String? get() = lorvevelDevice.firmwareVer?.takeIf { !it.isEmpty() }

    /**
     * Maps SDK connection status codes to setState calls on the main dispatcher; codes not listed
     * in the when are ignored.
     */
    private inner class ConnectionListener : LorvevelConnector.ConnectionListener {
        override fun onStatusChanged(connectionStatusCode: Int) {
            Log.i("xxx", "STATUS: $connectionStatusCode")
            launch(Dispatchers.Main) {
                when (connectionStatusCode) {
                    1011 -> setState(1)
                    // RetryConnect is posted after 100 ms with argument 1; the state is not
                    // changed here.
                    1012 -> Handler(Looper.getMainLooper()).postDelayed(RetryConnect(this@TrekDevice, 1), 100)
                    // The listener is removed before state 3 so later statuses from the connector
                    // no longer reach this device.
                    1031, 1032 -> {
                        LorvevelSdkManager.instance.connector.unregisterConnectionListener(connectionListener)
                        setState(3)
                    }
                    1021, 1022 -> {
                        if (autoReconnect) LorvevelSdkManager.instance.connector.unregisterConnectionListener(connectionListener)
                        setState(0)
                    }
                }
            }
        }
    }

    private val connectionListener = ConnectionListener()

    /**
     * Sets state 1 first, which makes a later drop to 0 become 3 in setState. The listener is
     * registered before connect so no early status is missed; if connect throws, the listener is
     * removed and RetryConnect with argument 0 is posted after 1000 ms.
     */
    fun connect() {
        setState(1)
        val device = lorvevelDevice
        val connector = LorvevelSdkManager.instance.connector
        connector.registerConnectionListener(connectionListener)
        try {
            connector.connect(device)
        } catch (e: Exception) {
            connector.unregisterConnectionListener(connectionListener)
            Handler(Looper.getMainLooper()).postDelayed(RetryConnect(this, 0), 1000L)
        }
    }

    /**
     * Listeners are called in registration order; they must not add or remove entries from
     * listeners during the callback, because the ArrayList iterator would then throw.
     */
    fun dispatchEvent(event: Event) {
        for (listener in listeners) listener.onStateChanged(event)
    }

    /**
     * Reads this device's A2DP connection state by calling getConnectionState through reflection,
     * and re-sends the stored equalizer when it is connected. The finally block closes the profile
     * proxy even when reflection throws; such an exception still propagates afterwards.
     */
    private inner class A2dpServiceListener : BluetoothProfile.ServiceListener {
        override fun onServiceConnected(i: Int, bluetoothProfile: BluetoothProfile) {
            val state = try {
                val method = bluetoothProfile.javaClass.getMethod("getConnectionState", BluetoothDevice::class.java)
                // The !! makes a null result throw instead of reaching the state comparison.
                method.invoke(bluetoothProfile, bluetoothDevice)!! as Int
            } finally {
                (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                    .closeProfileProxy(i, bluetoothProfile)
            }
            if (state == BluetoothProfile.STATE_CONNECTED) {
                val frequencies0 = frequencies
                val qValues0 = qValues
                val gains0 = gains
                if (frequencies0 != null && qValues0 != null && gains0 != null) {
                    writeEqualizer(frequencies0, qValues0, gains0)
                }
            }
        }

        override fun onServiceDisconnected(i: Int) {}
    }

    /**
     * Returns at once if the state is unchanged. A drop from 1 straight to 0 is stored as 3 and
     * only dispatched: e.g. state 1 then setState(0) gives state 3, STATE_CHANGED, and no channel
     * report or teardown.
     */
    fun setState(state: Int) {
        val prevState = this.state
        if (state == prevState) return
        if (prevState == 1 && state == 0) {
            this.state = 3
            dispatchEvent(Event.STATE_CHANGED)
            return
        }
        this.state = state
        val deviceControl = LorvevelSdkManager.instance.deviceControl
        val receiver = bluetoothReceiver
        // For state 4 the device disconnects and recurses into setState(0). Trace 2 to 4: state
        // becomes 4, STATE_CHANGED is dispatched, the connector disconnects, then setState(0) sees
        // previous state 4 and runs the teardown branch, which reports 0 over the channel; 4
        // itself is never reported there.
        if (state != 4) {
            val subclass = this.state == 2
            // Entering state 2 neither dispatches STATE_CHANGED nor calls reportState here; a
            // DeferredTask carrying the state and 3 is posted after 600 ms instead.
            if (subclass) {
                // The flag keeps registerReceiver from running twice and unregisterReceiver from
                // running on an unregistered receiver, which Android rejects with
                // IllegalArgumentException.
                if (!receiverRegistered) {
                    receiverRegistered = true
                    app.registerReceiver(receiver, IntentFilter("android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED"))
                }
                (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                    .getProfileProxy(app, A2dpServiceListener(), BluetoothProfile.A2DP)
                (deviceControl as SdkBaseControl?)?.registerGlobalListener(twsListener)
                (deviceControl as SdkBaseControl?)?.registerGlobalListener(ancListener)
                (deviceControl as SdkBaseControl?)?.registerGlobalListener(eqListener)
                (deviceControl as SdkBaseControl?)?.registerGlobalListener(batteryListener)
                Handler(Looper.getMainLooper()).postDelayed(DeferredTask(state, 3, this), 600)
            } else {
                // STATE_DISCONNECTED is 0, so only state 0 tears down the receiver, listeners and
                // caches; states 1 and 3 just report.
                if (this.state == BluetoothProfile.STATE_DISCONNECTED) {
                    if (receiverRegistered) {
                        receiverRegistered = false
                        app.unregisterReceiver(receiver)
                    }
                    (deviceControl as SdkBaseControl?)?.unregisterGlobalListener(twsListener)
                    (deviceControl as SdkBaseControl?)?.unregisterGlobalListener(ancListener)
                    (deviceControl as SdkBaseControl?)?.unregisterGlobalListener(eqListener)
                    (deviceControl as SdkBaseControl?)?.unregisterGlobalListener(batteryListener)
                    batteryConnected.clear()
                    batteryLevels.clear()
                    // The next EQ write must reload the slot list; the last requested curve in
                    // frequencies, qValues and gains is kept.
                    eqSettings = null
                }
                Log.i("xxx", "state = $state")
                dispatchEvent(Event.STATE_CHANGED)
                // trekManager must be set by now, or the !! throws.
                app.trekManager!!.channel.invokeMethod("reportState", state, null)
            }
        } else {
            Log.i("xxx", "state = $state")
            dispatchEvent(Event.STATE_CHANGED)
            val connector = LorvevelSdkManager.instance.connector
            connector.pendingDisconnect = false
            connector.disconnect()
            setState(0)
        }
    }

    /**
     * Registered only while state is 2. Broadcasts for other addresses are ignored, and a state
     * extra of 10 re-sends the stored equalizer; a missing extra falls back to STATE_DISCONNECTED.
     */
    private val bluetoothReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return;
            val device = intent.getParcelableExtra<BluetoothDevice>("android.bluetooth.device.extra.DEVICE")
            if (device?.address != address) return
            val newState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", BluetoothProfile.STATE_DISCONNECTED)
            if (newState == 10) {
                val frequencies0 = frequencies
                val qValues0 = qValues
                val gains0 = gains
                if (frequencies0 != null && qValues0 != null && gains0 != null) {
                    writeEqualizer(frequencies0, qValues0, gains0)
                }
            }
        }
    }

    /**
     * Unlike the other listeners, this one writes twsStatus directly on whatever thread the SDK
     * calls back on, without switching to the main dispatcher.
     */
    private val twsListener = object : LorvevelDeviceListener {
        private fun handleTwsStatus(statusCode: LorvevelStatusCode?, baseMsg: LorvevelBaseMsg?) {
            if ((statusCode != LorvevelStatusCode.STATUS_SUCCESS) || baseMsg == null || baseMsg.getMsgID() != LorvevelMessageID.TWS_STATUS) return
            twsStatus = baseMsg.getMsgContent() as? Boolean
        }

        override fun onChanged(statusCode: LorvevelStatusCode?, baseMsg: LorvevelBaseMsg?) {
            handleTwsStatus(statusCode, baseMsg)
        }

        override fun onRead(statusCode: LorvevelStatusCode?, baseMsg: LorvevelBaseMsg?) {
            handleTwsStatus(statusCode, baseMsg)
        }
    }

    /**
     * Wraps raw bytes in LorvevelCmdSettings with respType 0x5b and sends them with a null
     * listener, so no reply is observed here; log only controls the hex trace.
     */
    fun sendCommand(log: Boolean, bytes: ByteArray) {
        if (log) Log.i("xxx", "SND: " + AppUtils.toHexString(bytes))
        val deviceControl = LorvevelSdkManager.instance.deviceControl
        val settings = LorvevelCmdSettings()
        deviceControl.sendCustomCommand(settings.apply {
            respType = 0x5b
            command = bytes
        }, null)
    }

    /**
     * Both callbacks forward to report, with isRead telling a read reply from a change. The
     * message content must be a LinkedList whose first entry is a LorvevelAncSettings, or the
     * casts throw inside the coroutine.
     */
    private val ancListener = object : LorvevelDeviceListener {
        private fun report(statusCode: LorvevelStatusCode?, baseMsg: LorvevelBaseMsg?, isRead: Boolean) {
            if ((statusCode != LorvevelStatusCode.STATUS_SUCCESS) || baseMsg == null || baseMsg !is LorvevelAncStatusMsg) return
            launch(Dispatchers.Main) {
                val ancSettings = baseMsg.msgContent as LinkedList<*>
                val trekManager = app.trekManager!!
                val settings = ancSettings[0] as LorvevelAncSettings
                trekManager.channel.invokeMethod("reportAnc", mapOf(
                    "filter" to settings.filter,
                    "mode" to settings.ancMode,
                    "gain" to settings.gain,
                    "isRead" to isRead,
                    "isPush" to baseMsg.isPush), null)
            }
        }

        override fun onChanged(statusCode: LorvevelStatusCode?, baseMsg: LorvevelBaseMsg?) {
            report(statusCode, baseMsg, false)
        }

        override fun onRead(statusCode: LorvevelStatusCode?, baseMsg: LorvevelBaseMsg?) {
            report(statusCode, baseMsg, true)
        }
    }

    /**
     * Example: A is sent, then B and C arrive while busy, so pendingAnc ends as C and B is
     * dropped; when A's onChanged fires, C is sent. The busy state ends on any onChanged status,
     * success or not, and never on onRead.
     */
    fun writeAnc(settings: LorvevelAncSettings) {
        if (ancUpdating) {
            pendingAnc = settings
            return
        }
        ancUpdating = true
        LorvevelSdkManager.instance.deviceControl.setAncSetting(settings, false, object : LorvevelDeviceListener {
            override fun onChanged(statusCode: LorvevelStatusCode?, baseMsg: LorvevelBaseMsg?) {
                launch(Dispatchers.Main) {
                    // Pending is taken and the flag cleared before the recursive call, so that
                    // call sends immediately instead of queueing itself again.
                    val pending = pendingAnc
                    pendingAnc = null
                    ancUpdating = false
                    if (pending != null) writeAnc(pending)
                }
            }

            override fun onRead(statusCode: LorvevelStatusCode?, baseMsg: LorvevelBaseMsg?) {}
        })
    }

    /**
     * Both callbacks hand the message to eqStatusUpdate on the main dispatcher, with this device
     * as the target.
     */
    private val eqListener = object : LorvevelDeviceListener {
        override fun onChanged(statusCode: LorvevelStatusCode?, baseMsg: LorvevelBaseMsg?) {
            launch(Dispatchers.Main) { eqStatusUpdate(statusCode, baseMsg, this@TrekDevice) }
        }

        override fun onRead(statusCode: LorvevelStatusCode?, baseMsg: LorvevelBaseMsg?) {
            launch(Dispatchers.Main) { eqStatusUpdate(statusCode, baseMsg, this@TrekDevice) }
        }
    }

    /**
     * Same pattern as eqListener, forwarding to batteryStatusUpdate on the main dispatcher.
     */
    private val batteryListener = object : LorvevelDeviceListener {
        override fun onChanged(statusCode: LorvevelStatusCode?, baseMsg: LorvevelBaseMsg?) {
            launch(Dispatchers.Main) { batteryStatusUpdate(statusCode, baseMsg, this@TrekDevice) }
        }

        override fun onRead(statusCode: LorvevelStatusCode?, baseMsg: LorvevelBaseMsg?) {
            launch(Dispatchers.Main) { batteryStatusUpdate(statusCode, baseMsg, this@TrekDevice) }
        }
    }

    /**
     * Always records the request first, even when it is deferred. If a write is in flight the
     * request is queued; otherwise eqBusy is set and the slot list is loaded first when missing.
     * eqBusy is released only through applyPendingEq.
     */
    fun writeEqualizer(frequencies: List<Float>, qValues: List<Float>, gains: List<Float>) {
        this@TrekDevice.frequencies = frequencies
        this@TrekDevice.qValues = qValues
        this@TrekDevice.gains = gains
        if (eqBusy) {
            pendingFrequencies = frequencies
            pendingQValues = qValues
            pendingGains = gains
            return
        }
        eqBusy = true
        val eqSettings1 = eqSettings
        if (eqSettings1 == null) {
            LorvevelSdkManager.instance.getPeqControl().getAllEQSettings(object : LorvevelDeviceListener {
                override fun onChanged(statusCode: LorvevelStatusCode?, baseMsg: LorvevelBaseMsg?) {}
                // Only onRead ends this request. On failure or an unexpected message type,
                // applyPendingEq releases the busy flag and sends any queued curve; the current
                // one is not retried here but stays stored for later re-sends.
                override fun onRead(statusCode: LorvevelStatusCode?, baseMsg: LorvevelBaseMsg?) {
                    launch(Dispatchers.Main) {
                        var done = false
                        if (statusCode == LorvevelStatusCode.STATUS_SUCCESS) {
                            val baseMsg0 = baseMsg as? LorvevelEQStatusMsg
                            if (baseMsg0 != null) {
                                val settings = baseMsg0.msgContent as LinkedList<*>
                                eqSettings = settings.filterIsInstance<LorvevelEQSettings>().toMutableList()
                                // Uses the lists captured from this call, not the fields, which a
                                // later queued request may already have overwritten.
                                writeEqualizer2(frequencies, qValues, gains)
                                done = true
                            }
                        }
                        if (!done) applyPendingEq(this@TrekDevice)
                    }
                }
            })
        } else {
            writeEqualizer2(frequencies, qValues, gains)
        }
    }

    fun writeEqualizer2(frequencies: List<Float>, qValues: List<Float>, gains: List<Float>) {
        // Add or replace custom EQ slot at category 101.
        val eqSettings = this@TrekDevice.eqSettings ?: return
        // Slot indexes sent to the device are 1-based. Example: three slots with none in category
        // 101 gives adding with index 4; if the second slot has category 101, index is 2 and that
        // slot is replaced.
        val slot = eqSettings.indexOfFirst { it.categoryId == 101 }
        val adding = slot < 0
        val index = if (adding) eqSettings.size + 1 else slot + 1
        val eqPayload = LorvevelEQPayload().apply {
            this.index = index
            // gains, frequencies and qValues must be index-aligned; bandCount follows gains.size
            // while the band loop follows frequencies.indices.
            bandCount = gains.size
            sampleRate = 44100
            allSampleRates = intArrayOf(44100, 48000, 88200, 96000)
            leftGain = -4f
            iirParams = LinkedList<LorvevelEQPayload.EQIDParam>().also { params ->
                for (i in frequencies.indices) {
                    params.add(LorvevelEQPayload.EQIDParam().apply {
                        bandType = 2
                        frequency = frequencies[i]
                        gainValue = gains[i]
                        qValue = qValues[i]
                    })
                }
            }
        }
        // applyPendingEq runs after every onChanged, whatever the status. When a new slot was
        // added successfully, the returned first entry is appended to eqSettings so the next write
        // replaces it instead of adding another.
        LorvevelSdkManager.instance.getPeqControl().setEQSetting(101, eqPayload, true, object : LorvevelDeviceListener {
            override fun onChanged(statusCode: LorvevelStatusCode?, baseMsg: LorvevelBaseMsg?) {
                launch(Dispatchers.Main) {
                    if (statusCode == LorvevelStatusCode.STATUS_SUCCESS && adding) {
                        val baseMsg0 = baseMsg as? LorvevelEQStatusMsg
                        if (baseMsg0 != null) {
                            val settings = baseMsg0.msgContent as LinkedList<*>
                            this@TrekDevice.eqSettings?.add(settings[0] as LorvevelEQSettings)
                        }
                    }
                    applyPendingEq(this@TrekDevice)
                }
            }

            override fun onRead(statusCode: LorvevelStatusCode?, baseMsg: LorvevelBaseMsg?) {}
        })
    }

    /**
     * Issues two reads: getBatteryInfo through the SDK, whose onRead fills the maps and reports
     * them, and a fixed raw command through sendCommand with logging on.
     */
    fun readBatteryLevels() {
        val deviceControl = LorvevelSdkManager.instance.deviceControl
        val listener = object : LorvevelDeviceListener {
            override fun onChanged(statusCode: LorvevelStatusCode?, baseMsg: LorvevelBaseMsg?) {}

            override fun onRead(statusCode: LorvevelStatusCode?, baseMsg: LorvevelBaseMsg?) {
                launch(Dispatchers.Main) {
                    if (statusCode == LorvevelStatusCode.STATUS_SUCCESS) {
                        val info = baseMsg?.msgContent as? LorvevelBatteryInfo
                        if (info != null) {
                            val leftRight = LorvevelSdkManager.instance.isAgentRight
                            val masterLevel: Int
                            val slaveLevel: Int
                            // The mapping of master and slave to sides depends on isAgentRight.
                            // When it is false, master goes to LEFT. When it is true, slave goes
                            // to LEFT.
                            val leftRight0 = if (leftRight) Side.RIGHT else Side.LEFT
                            val leftRight1 = leftRight0 == Side.LEFT
                            if (leftRight1) {
                                masterLevel = info.masterLevel
                                slaveLevel = info.slaveLevel
                            } else {
                                masterLevel = info.slaveLevel
                                slaveLevel = info.masterLevel
                            }
                            // After the swap masterLevel holds the left level. Example: master 80,
                            // slave 60 and isAgentRight true give LEFT 60 and RIGHT 80.
                            batteryLevels[Side.LEFT] = masterLevel
                            batteryLevels[Side.RIGHT] = slaveLevel
                            // Any level below zero marks that side as not connected: -1 gives
                            // false, while 0 still counts as connected.
                            batteryConnected[Side.LEFT] = masterLevel >= 0
                            batteryConnected[Side.RIGHT] = slaveLevel >= 0
                            dispatchEvent(Event.BATTERY_LEVEL_CHANGED)
                            // Keys are Side.value ints, so the example above is reported as {1:
                            // 60, 2: 80}.
                            app.trekManager!!.channel.invokeMethod("reportBatteryLevels", batteryLevels.map { Pair(it.key.value, it.value) }.toMap(), null)
                        }
                    }
                }
            }
        }
        deviceControl.getBatteryInfo(listener)
        sendCommand(true, AppUtils.intsToBytes(0x05, 0x5a, 0x06, 0x00, 0x12, 0x20,  0xd2, 0x00, 0x00, 0x00))
    }

    /**
     * Progress is forwarded to the channel as a Double. Only STATUS_STARTED is reported at once;
     * reboot, success and cancel post runnables after 1000, 3000 and 3000 ms, and any other
     * status, including null, posts one after 100 ms.
     */
    val otaListener = object : LorvevelFOTAControl.LorvevelFOTAStatusListener {

        override fun onFotaProgressChanged(progress: Int) {
            launch(Dispatchers.Main) {
                app.trekManager!!.channel.invokeMethod("reportFirmwareUpdateProgress", progress.toDouble(), null)
            }
        }

        override fun onFotaStatusChanged(status: FotaStatus?) {
            launch(Dispatchers.Main) {
                val trek = app.trekManager!!
                when (status) {
                    FotaStatus.STATUS_STARTED  -> trek.sendFirmwareUpdateStatus(OtaStatus.STARTED)
                    FotaStatus.STATUS_REBOOT   -> Handler(Looper.getMainLooper()).postDelayed(ActionRunnable(4, this@TrekDevice), 1000)
                    FotaStatus.STATUS_SUCCEED  -> Handler(Looper.getMainLooper()).postDelayed(DispatchTask(trek, 27, this@TrekDevice), 3000)
                    FotaStatus.USER_CANCELLED  -> Handler(Looper.getMainLooper()).postDelayed(ActionRunnable(5, trek), 3000)
                    else -> Handler(Looper.getMainLooper()).postDelayed(DelayedAction(7, trek), 100)
                }
            }
        }
    }

    private companion object {
        /**
         * Clears the queued curve and eqBusy before calling writeEqualizer, so the queued request
         * is sent rather than queued again. If any of the three lists is null nothing is sent and
         * the equalizer goes idle.
         */
        fun applyPendingEq(device: TrekDevice) {
            val pendingFrequencies = device.pendingFrequencies
            val pendingQValues = device.pendingQValues
            val pendingGains = device.pendingGains
            device.pendingFrequencies = null
            device.pendingQValues = null
            device.pendingGains = null
            device.eqBusy = false
            if (pendingFrequencies != null && pendingQValues != null && pendingGains != null) {
                device.writeEqualizer(pendingFrequencies, pendingQValues, pendingGains)
            }
        }
    }
}
