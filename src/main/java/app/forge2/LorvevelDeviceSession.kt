/*
 * Wraps one BluetoothDevice for the Lorvevel SDK. It builds the SDK device object, drives the
 * connection through the shared connector, tracks a numeric connection state, and forwards device
 * messages and FOTA events to the ForgePlugin method channel and to registered
 * DeviceEventListeners. connect() sets state 1 and registers DeviceStatusListener, whose status
 * callbacks move the state through updateState. Reaching state 2 registers the A2DP broadcast
 * receiver and the global message listener, and state 0 removes them. The last equalizer written
 * is kept so the broadcast receiver can send it again.
 */
package app.forge2

import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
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
import app.device.control.LorvevelConnector
import app.device.control.LorvevelSdkManager
import app.file.AppUtils
import app.bluetooth.callback.StateChangeRunnable
import bluetooth2.ProfileSession
import com.lorvevel.sdk.api.control.LorvevelDeviceListener
import com.lorvevel.sdk.api.device.LorvevelDevice
import com.lorvevel.sdk.api.device.ApiStrategy
import com.lorvevel.sdk.api.message.LorvevelAncSettings
import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.message.LorvevelCmdSettings
import com.lorvevel.sdk.api.message.LorvevelEQPayload
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo
import com.lorvevel.sdk.api.message.LorvevelSealingInfo
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo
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

/**
 * Implements CoroutineScope so SDK and broadcast callbacks can hand their work to
 * launch(Dispatchers.Main) on this session's own scope.
 */
class LorvevelDeviceSession(
    val app: App,
    val bridge: ForgePlugin,
    val channelPlugin: ProfileSession,
    val bluetoothDevice: BluetoothDevice
) : CoroutineScope {
    /**
     * Assigned once in init. The 1022 retry in DeviceStatusListener still changes its target and
     * related addresses in place.
     */
    @SuppressLint("MissingPermission")
    val lorvevelDevice: LorvevelDevice
    /**
     * Every event passed to notifyListeners reaches each entry in list order; this class never
     * adds or removes entries itself.
     */
    val listeners = mutableListOf<DeviceEventListener>()

    /**
     * Captured at construction and compared with the device extra of each A2DP playing-state
     * broadcast.
     */
    val address: String = bluetoothDevice.address
    var color: DeviceColor? = null

    /**
     * Each session gets its own MainScope, so its coroutines are separate from those of other
     * sessions.
     */
    override val coroutineContext: CoroutineContext = MainScope().coroutineContext

    /**
     * Changed only through updateState, which skips same-value updates and turns a 1 to 0 change
     * into 3.
     */
    var state = 0
        private set

    /**
     * True from connect() until the first 1012, 1022, 1031 or 1032 status. While it is true, 1011
     * sets state 1, 1021 is ignored and 1022 retries once.
     */
    private var reconnecting = false
    /**
     * Null until a successful read or push of TWS_STATUS. Content that is not a Boolean sets it
     * back to null.
     */
    var twsStatus: Boolean? = null

    /**
     * Last lists passed to setEqSettings. All four are null before the first call, and the
     * receiver resends only when all four are set.
     */
    private var bandTypes: List<Int>? = null
    private var frequencies: List<Float>? = null
    private var qValues: List<Float>? = null
    private var gains: List<Float>? = null

    /**
     * Guards registerReceiver and unregisterReceiver so each runs at most once per connected
     * period.
     */
    var receiverRegistered = false
    /**
     * Decides whether the terminal 1021 and 1022 paths drop statusListener. The 1031 and 1032
     * paths drop it regardless.
     */
    var unregisterOnDisconnect = true

    private val statusListener = DeviceStatusListener()
    /**
     * Both maps are keyed by DevicePart and are emptied whenever the state becomes 0.
     */
    val pendingRequests = mutableMapOf<DevicePart, Boolean>()
    val responseCache = mutableMapOf<DevicePart, Int>()

    init {
        // A local is built and fully configured before it is stored in the val property.
        val lorvevelDevice = LorvevelDevice()

        // The timeout and retry count live on the device object, so the 1022 retry, which reuses
        // the same object, gets them too.
        lorvevelDevice.apiStrategy = ApiStrategy().also {
            it.connectTimeout = 90000
            it.maxRetryOnFail = 3
        }
        lorvevelDevice.deviceName = bluetoothDevice.name

        // The protocol is chosen once, here. With LE Audio, the target is the peer address from
        // channelPlugin and the device's own address becomes the related MAC, which lets the 1022
        // handler swap them. Over SPP, the own address is the target and no related MAC is set, so
        // that retry reconnects unchanged.
        val leAudioConnected = channelPlugin.isLeAudioConnected(bluetoothDevice)
        if (leAudioConnected) {
            lorvevelDevice.preferredProtocol = ConnectionProtocol.PROTOCOL_LEA
            lorvevelDevice.targetAddr = channelPlugin.findPeerAddress(bluetoothDevice)
            lorvevelDevice.relatedDeviceMAC = bluetoothDevice.address
        } else {
            lorvevelDevice.preferredProtocol = ConnectionProtocol.PROTOCOL_SPP
            lorvevelDevice.targetAddr = bluetoothDevice.address
        }
        this.lorvevelDevice = lorvevelDevice
    }

    private val connectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                val extra = intent.getParcelableExtra<BluetoothDevice>(
                    BluetoothDevice.EXTRA_DEVICE
                )
                // The double negation is a plain address match. A missing device extra gives null,
                // which differs from address, so the broadcast is ignored. The state extra must
                // also equal 10, and it reads as 0 when absent.
                if (!(extra?.address != address) &&
                    intent.getIntExtra(
                        BluetoothProfile.EXTRA_STATE, 0
                    ) == 10
                ) {
                    val types = bandTypes
                    val freqs = frequencies
                    val qs = qValues
                    val gainValues = gains
                    // Locals snapshot the properties so the null checks smart-cast. The empty
                    // callback means the outcome of this resend is dropped.
                    if (types != null && freqs != null && qs != null && gainValues != null) {
                        setEqSettings(types, freqs, qs, gainValues) { }
                    }
                }
            }
        }
    }

    val batteryThreshold = 30

    /**
     * Maps SDK FOTA callbacks onto the method channel and onto delayed runnables, always switching
     * to the main dispatcher first.
     */
    val otaListener = object : LorvevelFOTAControl.LorvevelFOTAStatusListener {
        override fun onFotaProgressChanged(progress: Int) {
            launch(Dispatchers.Main) {
                // The Int progress is sent as a Double, with no result callback.
                bridge.channel.invokeMethod(
                    "reportFirmwareUpdateProgress",
                    progress.toDouble(), null
                )
            }
        }

        override fun onFotaStatusChanged(fotaStatus: FotaStatus?) {
            launch(Dispatchers.Main) {
                // Only STATUS_STARTED is reported at once. Reboot, success and user cancel post
                // runnables with fixed codes after 1000, 3000 and 3000 ms. A null or any other
                // status posts DeviceRunnable code 3 after 100 ms.
                when (fotaStatus) {
                    FotaStatus.STATUS_STARTED -> bridge.reportFirmwareUpdateStatus(OtaStage.STARTED)

                    FotaStatus.STATUS_REBOOT -> Handler(Looper.getMainLooper()).postDelayed(
                        PendingCommand(this@LorvevelDeviceSession, 0), 1000L
                    )

                    FotaStatus.STATUS_SUCCEED -> Handler(Looper.getMainLooper()).postDelayed(
                        DeviceRunnable(this@LorvevelDeviceSession, 2), 3000L
                    )

                    FotaStatus.USER_CANCELLED -> Handler(Looper.getMainLooper()).postDelayed(
                        PendingCommand(this@LorvevelDeviceSession, 1), 3000L
                    )

                    else -> Handler(Looper.getMainLooper()).postDelayed(
                        DeviceRunnable(this@LorvevelDeviceSession, 3), 100L
                    )
                }
            }
        }
    }

    /**
     * Registered with the SDK's global listener only when the state reaches 2, and unregistered at
     * state 0.
     */
    private val lorvevelListener = object : LorvevelDeviceListener {
        private fun handleMessage(
            statusCode: LorvevelStatusCode?,
            message: LorvevelBaseMsg?,
            isRead: Boolean
        ) {
            // A callback missing either the status or the message is ignored entirely, including
            // failures.
            if (statusCode != null && message != null) {

                val isSuccess = statusCode === LorvevelStatusCode.STATUS_SUCCESS
                val isPush = message.isPush
                // Read takes precedence over push. onRead gives READ even for a pushed message,
                // and onChanged gives PUSH when isPush is set, else WRITE. dir carries the Int
                // value (0, 1 or 2) to the report tasks.
                val direction = if (isRead) MessageDirection.READ else if (isPush) MessageDirection.PUSH else MessageDirection.WRITE
                val dir = direction.value
                when (message.msgID) {
                    LorvevelMessageID.TWS_STATUS -> {
                        // Only successful reads and pushes update twsStatus. Write
                        // acknowledgements leave it unchanged.
                        if (isSuccess && dir != MessageDirection.WRITE.value) {
                            this@LorvevelDeviceSession.twsStatus = message.msgContent as? Boolean?
                        }
                    }

                    // The task is built and run inside the launched coroutine, so the message is
                    // processed on the main thread after this callback returns.
                    LorvevelMessageID.BATTERY_STATUS -> launch(
                        Dispatchers.Main
                    ) { ReportBatteryLevelsCoroutine(
                            message,
                            this@LorvevelDeviceSession,
                            isSuccess,
                            dir
                        ).invokeSuspend() }

                    LorvevelMessageID.ANC_STATUS -> {
                        val linkedList = message.msgContent as? LinkedList<*>
                        // Null or non-list content gives null. A list must be non-empty and start
                        // with LorvevelAncSettings, or this line throws.
                        val ancSetting = if (linkedList == null) null else linkedList[0] as LorvevelAncSettings

                        launch(
                            Dispatchers.Main
                        ) { ReportAncSettingsCoroutine(
                                this@LorvevelDeviceSession,
                                isSuccess,
                                dir,
                                ancSetting
                            ).invokeSuspend() }
                    }

                    LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS -> {
                        // The as? casts give null on missing or mismatched content, and that null
                        // is passed on to the task unchanged.
                        val content = message.msgContent as? Int
                        launch(
                            Dispatchers.Main
                        ) { ReportEnvironmentOnOffTask(
                                this@LorvevelDeviceSession,
                                isSuccess,
                                dir,
                                content
                            ).run() }
                    }

                    LorvevelMessageID.ENVIRONMENT_DETECTION_INFO -> {
                        val info = message.msgContent as? LorvevelEnvironmentDetectionInfo
                        launch(
                            Dispatchers.Main
                        ) { ReportEnvironmentLevelTask(
                                this@LorvevelDeviceSession,
                                isSuccess,
                                dir,
                                info
                            ).run() }
                    }

                    LorvevelMessageID.SIDETONE_STATUS -> {
                        val sidetone = message.msgContent as? LorvevelSidetoneInfo
                        launch(
                            Dispatchers.Main
                        ) { ReportSideToneTask(
                                this@LorvevelDeviceSession,
                                isSuccess,
                                dir,
                                sidetone
                            ).run() }
                    }

                    LorvevelMessageID.SEALING_STATUS -> {
                        val sealing = message.msgContent as? LorvevelSealingInfo
                        launch(
                            Dispatchers.Main
                        ) { ReportSealingTask(
                                this@LorvevelDeviceSession,
                                isSuccess,
                                dir,
                                sealing
                            ).run() }
                    }

                    // Replies to custom commands and unrecognised device notifications share one
                    // path that hands raw bytes to ReportCustomTask. Any other message ID is
                    // dropped.
                    LorvevelMessageID.SEND_CUSTOM_CMD,
                    LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE -> {
                        val bytes = message.msgContent as? ByteArray
                        launch(
                            Dispatchers.Main
                        ) { ReportCustomTask(
                                this@LorvevelDeviceSession,
                                isSuccess,
                                dir,
                                bytes
                            ).run() }
                    }
                    else -> {}
                }

            }
        }

        // Changes and writes both arrive here; handleMessage tells them apart with isPush.
        override fun onChanged(statusCode: LorvevelStatusCode?, message: LorvevelBaseMsg?) {
            handleMessage(statusCode, message, false)
        }

        override fun onRead(statusCode: LorvevelStatusCode?, message: LorvevelBaseMsg?) {
            handleMessage(statusCode, message, true)
        }
    }

    /**
     * Sets state 1 before connecting, so listeners see the connecting state even if connect
     * throws.
     */
    fun connect() {
        updateState(1)
        val lorvevelDevice = lorvevelDevice
        val connector = LorvevelSdkManager.instance.connector
        connector.registerConnectionListener(statusListener)
        try {
            // Set before connect so a 1011 during the attempt sets state 1, and the first 1022
            // retries instead of ending.
            reconnecting = true
            connector.connect(lorvevelDevice)
        } catch (e: Exception) {
            connector.unregisterConnectionListener(statusListener)
            Handler(Looper.getMainLooper()).postDelayed(DeviceRunnable(this, 0), 1000L)
        }
    }

    fun getFirmwareVersion(): String? {
        // An empty version string is returned as null, the same as a missing one.
        return lorvevelDevice.firmwareVer?.takeIf { it.isNotEmpty() }
    }

    fun notifyListeners(event: DeviceEvent) {
        listeners.forEach { it.onStateChanged(event) }
    }

    fun sendQueryCommand() {
        // A fixed command sent with requireResponse true, so its bytes are logged.
        sendCommand(true, AppUtils.intsToBytes(5, 90, 6, 0, 18, 32, 210, 0, 0, 0))
    }

    /**
     * requireResponse only switches the hex log. Every command is sent the same way, with no
     * result callback.
     */
    fun sendCommand(requireResponse: Boolean, commandBytes: ByteArray) {
        if (requireResponse) {
            Log.i("xxx", "SND: ${AppUtils.toHexString(commandBytes)}")
        }
        val lorvevelDeviceControl = LorvevelSdkManager.instance.deviceControl
        LorvevelCmdSettings().also {
            // Every custom command uses the same fixed response type.
            it.respType = 0x5B.toByte()
            it.command = commandBytes
            lorvevelDeviceControl.sendCustomCommand(it, null)
        }
    }

    // States: 0 disconnected, 1 connecting, 2 connected, 3 failed, 4 disconnect requested
    fun updateState(state: Int) {
        // Order matters. Equal states return early, and a 1 to 0 change is rewritten before
        // anything is stored.
        val currentState = this.state
        if (state == currentState) {
            return
        } else if (currentState == 1 && state == 0) {
            this.state = 3
            notifyListeners(DeviceEvent.STATE_CHANGED)
            return
        }
        this.state = state


        // deviceControl may throw NullPointerException when unavailable. A null result skips
        // listener registration or removal without failing the state change.
        val lorvevelDeviceControl = try {
            LorvevelSdkManager.instance.deviceControl
        } catch (e: NullPointerException) {
            null
        }
        // Clears pendingDisconnect before calling disconnect, then falls through to state 0 by
        // recursion.
        if (state == 4) {
            Log.i("xxx", "state = $state")
            notifyListeners(DeviceEvent.STATE_CHANGED)

            val connector = LorvevelSdkManager.instance.connector
            connector.pendingDisconnect = false
            connector.disconnect()

            // The recursion from 4 to 0 takes the last branch. Listeners see STATE_CHANGED twice,
            // once for 4 and once for 0, but only 0 is reported to the channel.
            updateState(0)
        } else if (this.state == 2) {
            // The receiver stays registered until state 0, so the EQ resend is active only while
            // connected.
            if (!receiverRegistered) {
                receiverRegistered = true
                app.registerReceiver(
                    connectionReceiver,
                    IntentFilter(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)
                )
            }
            val adapter = (app.getSystemService("bluetooth") as BluetoothManager).adapter
            // Requests the A2DP proxy on every entry into state 2. A2dpServiceListener receives
            // the result.
            adapter.getProfileProxy(app, A2dpServiceListener(this), BluetoothProfile.A2DP)
            lorvevelDeviceControl?.registerGlobalListener(lorvevelListener)
            // This branch neither notifies listeners nor reports to the channel itself. It only
            // posts StateChangeRunnable with the new state and 3 after 600 ms.
            Handler(Looper.getMainLooper()).postDelayed(
                StateChangeRunnable(state, 3, this),
                600L
            )
        } else {
            // Entering 0 tears down what state 2 set up and empties both request maps.
            if (this.state == 0) {
                if (receiverRegistered) {
                    receiverRegistered = false
                    app.unregisterReceiver(connectionReceiver)
                }
                lorvevelDeviceControl?.unregisterGlobalListener(lorvevelListener)
                pendingRequests.clear()
                responseCache.clear()
            }
            Log.i("xxx", "state = $state")
            notifyListeners(DeviceEvent.STATE_CHANGED)
            // The state is sent as its raw Int, matching the list above updateState.
            bridge.channel.invokeMethod("reportState", state, null)
        }
    }


    fun setEqSettings(
        types: List<Int>,
        targetFrequencies: List<Float>,
        targetQs: List<Float>,
        targetGains: List<Float>,
        done: (Boolean) -> Unit
    ) {
        // The lists are stored before sending, whatever the outcome, so a later broadcast resends
        // them even if this write failed.
        bandTypes = types
        frequencies = targetFrequencies
        qValues = targetQs
        gains = targetGains

        val eqPayload = LorvevelEQPayload().also { payload ->
            payload.index = 101
            // The band count comes from targetGains alone. The other lists are read by the same
            // index.
            payload.bandCount = targetGains.size
            payload.sampleRate = 44100
            payload.allSampleRates = intArrayOf(44100, 48000, 88200, 96000)

            payload.iirParams = LinkedList()
            // Band i takes types[i], targetFrequencies[i] and targetQs[i]. Example: three gains
            // with three entries in each other list give bandCount 3 and three params. A shorter
            // list throws IndexOutOfBoundsException, and extra entries are ignored.
            targetGains.forEachIndexed { index, gain ->
                val iirParam = LorvevelEQPayload.EQIDParam()
                iirParam.bandType = types[index]
                iirParam.frequency = targetFrequencies[index]
                iirParam.gainValue = gain
                iirParam.qValue = targetQs[index]
                payload.iirParams.add(iirParam)
            }
        }

        // done reaches the caller only through EqualizerWriteListener.
        LorvevelSdkManager.instance.getPeqControl().setEQSetting(101, eqPayload, true, EqualizerWriteListener(this, done))
    }

    /**
     * Translates connector status codes into state changes. Each status is handled on the main
     * dispatcher, and codes not listed are ignored.
     */
    inner class DeviceStatusListener : LorvevelConnector.ConnectionListener {
        override fun onStatusChanged(status: Int) {
            Log.i("xxx", "STATUS: $status")
            launch(Dispatchers.Main) {
                when (status) {
                    // Only moves to 1 while an attempt started by connect() is active.
                    1011 -> {
                        if (reconnecting) {
                            updateState(1)
                        }
                    }

                    // Ends the attempt and leaves the next step to DeviceRunnable code 1, posted
                    // after 100 ms.
                    1012 -> {
                        reconnecting = false
                        Handler(Looper.getMainLooper()).postDelayed(
                            DeviceRunnable(this@LorvevelDeviceSession, 1), 100L
                        )
                    }
                    // Ignored during an attempt; otherwise ends in state 0.
                    1021 -> {
                        if (!reconnecting) {
                            if (unregisterOnDisconnect) {
                                LorvevelSdkManager.instance.connector.unregisterConnectionListener(statusListener)
                            }
                            updateState(0)
                        }
                    }
                    // Only the first failure of a connect() attempt retries. Clearing reconnecting
                    // first means a second 1022 ends in state 0. When a related address is set,
                    // the swapped addresses stay on the device object, so the next connect()
                    // starts from the swapped pair.
                    1022 -> {
                        if (reconnecting) {
                            reconnecting = false
                            // Retry, with the target and related addresses swapped when a related address is set
                            val lorvevelDevice = lorvevelDevice
                            if (lorvevelDevice.relatedDeviceMAC != null) {
                                val originalTargetAddr = lorvevelDevice.targetAddr
                                lorvevelDevice.targetAddr = lorvevelDevice.relatedDeviceMAC
                                lorvevelDevice.relatedDeviceMAC = originalTargetAddr
                            }
                            LorvevelSdkManager.instance.connector.connect(lorvevelDevice)
                        } else {
                            if (unregisterOnDisconnect) {
                                LorvevelSdkManager.instance.connector.unregisterConnectionListener(statusListener)
                            }
                            updateState(0)
                        }
                    }

                    // 1031 and 1032 are handled identically: the attempt ends, the listener is
                    // always removed and the state becomes 3.
                    1031 -> {
                        reconnecting = false
                        LorvevelSdkManager.instance.connector.unregisterConnectionListener(statusListener)
                        updateState(3)
                    }

                    1032 -> {
                        reconnecting = false
                        LorvevelSdkManager.instance.connector.unregisterConnectionListener(statusListener)
                        updateState(3)
                    }
                }
            }
        }
    }

    /**
     * value is the stored Int form. dbName is the matching label text for each color.
     */
    enum class DeviceColor(val value: Int) {
        BLACK(0),
        WHITE(1);

        val dbName: String
            get() = when (this) {
                BLACK -> "FORGE PRO Black"
                WHITE -> "FORGE PRO White"
            }
    }


    /**
     * Stages reported through bridge.reportFirmwareUpdateStatus. Only STARTED is sent directly
     * from this class.
     */
    enum class OtaStage(val value: Int) {
        STARTED(1),
        SUCCEEDED(2),
        CANCELED(3),
        FAILED(4)
    }


    /**
     * Keys for pendingRequests and responseCache.
     */
    enum class DevicePart(val value: Int) {
        BOX(0),
        LEFT(1),
        RIGHT(2)
    }


    /**
     * handleMessage compares and passes these by value rather than by constant.
     */
    enum class MessageDirection(val value: Int) {
        READ(0),
        WRITE(1),
        PUSH(2);

        companion object
    }

    /**
     * Implementations receive each DeviceEvent sent through notifyListeners.
     */
    interface DeviceEventListener {
        fun onStateChanged(event: DeviceEvent)
    }
    /**
     * This class itself only sends STATE_CHANGED.
     */
    enum class DeviceEvent {
        STATE_CHANGED,
        FIRMWARE_VERSION_CHANGED,
        MODEL_CHANGED,
        BATTERY_LEVEL_CHANGED
    }
}
