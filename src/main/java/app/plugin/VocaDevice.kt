/*
 * Wraps one Bluetooth headset for the Lorvevel SDK and relays its connection state, battery
 * levels, ANC, EQ and firmware-update progress to Flutter through app.vocaManager's channel.
 * connect() registers connectionListener and starts the SDK connection. The status codes it
 * receives drive setState, which registers five global listeners on state 2, and on state 0
 * removes them and clears the cached battery, link and EQ data. SDK callbacks are moved onto the
 * main thread with launch(Dispatchers.Main) on the device's MainScope, so the shared fields change
 * there. ANC and EQ writes each use a busy flag and one pending slot, so only the newest request
 * queued during a write is sent next.
 */
package app.plugin

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.device.control.LorvevelSdkManager
import app.device.control.LorvevelConnector
import app.file.AppUtils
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
import app.rennorio.internal.DelayedAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.LinkedList
import kotlin.coroutines.CoroutineContext

/**
 * 表示一台已连接（或尝试连接）的 VOCA 耳机设备。
 *
 * 支持两种型号：
 *   - TWS（名称为 "XROUND VOCA"）
 *   - MAX（其他名称）
 */
class VocaDevice(val app: App, bluetoothDevice: BluetoothDevice) : CoroutineScope {

    /** 设备状态变更事件，通过 [StateListener] 回调通知。 */
    enum class VocaEvent {
        /**
         * Broadcast by setState on every real state change; listeners then read the state field.
         */
        STATE_CHANGED,            // 连接状态改变
        /**
         * Sent by infoListener on any successful info message; the new value is read back through
         * firmwareVersion.
         */
        FIRMWARE_VERSION_CHANGED, // 固件版本改变
        BATTERY_LEVEL_CHANGED,    // 电池电量改变
    }

    /** OTA 固件升级状态码。 */
    enum class OtaPhase(val value: Int) {
        STARTED(1),   // OTA 开始
        SUCCEEDED(2), // OTA 成功
        CANCELED(3),  // OTA 取消
        FAILED(4),    // OTA 失败
    }

    /** 设备型号枚举，决定电池查询逻辑。 */
    enum class VocaModel(val value: Int) {
        /**
         * The value doubles as the model code; which constant is chosen depends only on the exact
         * Bluetooth name, as in model below.
         */
        TWS(0),  // 双耳 TWS 型号
        MAX(1);  // MAX 型号

        /** TWS 型号（0）显示为 "VOCA"，MAX 型号（1）显示为 "VOCA MAX" */
        fun getDisplayName(): String = when (this) {
            TWS -> "VOCA"
            MAX -> "VOCA MAX"
        }

        /** 写入数据库时使用的型号名称（0=TWS, 1=MAX） */
        fun getDbName(): String = when (this) {
            TWS -> "VOCA"
            MAX -> "VOCA MAX"
        }

    }

    /** 耳机侧别枚举。 */
    enum class EarbudSide(val value: Int) {
        /**
         * The value fields become the map keys sent to Flutter in reportBatteryLevels, so LEFT
         * arrives as 1 and RIGHT as 2.
         */
        BOX(0),   // 充电盒
        LEFT(1),  // 左耳
        RIGHT(2), // 右耳
    }

    /** 设备的协程作用域。 */
    val scope: CoroutineScope = MainScope()

    /** 底层设备引用（Lorvevel SDK 的 LorvevelDevice）。 */
    @SuppressLint("MissingPermission")
    val device: LorvevelDevice = LorvevelDevice().also {
        // The strategy is configured before the device is handed to the connector in connect(), so
        // the timeout and the three retries apply to every connection attempt.
        val strategy = ApiStrategy()
        strategy.setConnectTimeout(90000)
        strategy.setMaxRetryOnFail(3)
        it.setApiStrategy(strategy)
        // Name and address are copied once from the BluetoothDevice at construction time; later
        // changes to that object are not seen.
        it.setDeviceName(bluetoothDevice.name)
        it.setTargetAddr(bluetoothDevice.address)
        it.setPreferredProtocol(ConnectionProtocol.PROTOCOL_SPP)
    }

    /** 当前设备状态，取值范围见 [setState] 注释。 */
    @JvmField
    var state = 0

    /** 已注册的设备事件监听器列表。 */
    val listeners = ArrayList<StateListener>()

    /** 左右耳机各自的连接状态（true/false）。 */
    val connected = LinkedHashMap<EarbudSide, Boolean>()

    /** 左右耳机各自的电池电量。 */
    val batteryLevels = LinkedHashMap<EarbudSide, Int>()

    /** 设备蓝牙 MAC 地址。 */
    val address: String = bluetoothDevice.address

    /** 当前设备型号（TWS 或 MAX）。 */
    @SuppressLint("MissingPermission")
    val model: VocaModel = if ("XROUND VOCA" == bluetoothDevice.name)
        /**
         * Only an exact match of the Bluetooth name selects TWS; any other name, including a null
         * one, gives MAX.
         */
        VocaModel.TWS
    else
        VocaModel.MAX

    /** 设备固件版本，若返回空字符串则返回 null。 */
    val firmwareVersion: String?
        get() {
            // Read from the SDK device on each access rather than cached, so it reflects the
            // latest value after FIRMWARE_VERSION_CHANGED.
            val ver = device.firmwareVer
            return if (ver == null || ver.isEmpty()) null else ver
        }

    /** 开始连接设备；连接调用抛出异常时注销连接监听器并延迟更新状态。 */
    fun connect() {
        // State 1 is set before the connect attempt, so Flutter sees it even if the connector
        // throws.
        setState(1)
        val connector = LorvevelSdkManager.instance.connector
        // Registered before connect() so that no status callback from the attempt is missed.
        connector.registerConnectionListener(connectionListener)
        try {
            connector.connect(device)
        } catch (e: Exception) {
            connector.unregisterConnectionListener(connectionListener)
            // On a thrown exception the listener is removed first, so no later status can override
            // the state 3 posted one second later.
            Handler(Looper.getMainLooper()).postDelayed({ setState(3) }, 1000)
        }
    }

    /** 迭代所有已注册的事件监听器，通知当前事件。 */
    fun broadcastEvent(vocaEvent: VocaEvent) {
        // Iterates the live list, so a listener must not add or remove entries from inside
        // onDeviceEvent.
        for (listener in listeners) {
            listener.onDeviceEvent(vocaEvent)
        }
    }

    /**
     * 从耳机读取双耳电池电量，广播 BATTERY_LEVEL_CHANGED 事件，
     * 并通过 MethodChannel 通知 Flutter 端。
     */
    fun requestBatteryLevels() {
        val control = LorvevelSdkManager.instance.deviceControl
        control.getBatteryInfo(object : LorvevelDeviceListener {
            override fun onChanged(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {}
            // Only the read callback carries the result; the value is applied on the main thread
            // so the maps are not changed concurrently with setState clearing them.
            override fun onRead(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
                launch(Dispatchers.Main) {
                    if (status == LorvevelStatusCode.STATUS_SUCCESS) {
                        val info = msg?.msgContent as? LorvevelBatteryInfo
                        if (info != null) {
                            // MAX 型号两侧都取主耳电量，TWS 型号另一侧取从耳电量
                            val otherLevel = if (model == VocaModel.MAX) {
                                info.masterLevel
                            } else {
                                info.slaveLevel
                            }
                            // Example: a TWS device with masterLevel 80 and slaveLevel 60 and no
                            // right agent gives LEFT=80, RIGHT=60; with the right agent it gives
                            // LEFT=60, RIGHT=80. For MAX, masterLevel 70 gives 70 on both sides.
                            val masterSide = if (LorvevelSdkManager.instance.isAgentRight) {
                                EarbudSide.RIGHT
                            } else {
                                EarbudSide.LEFT
                            }
                            val isLeftBattery = if (masterSide == EarbudSide.LEFT) {
                                info.masterLevel
                            } else {
                                otherLevel
                            }
                            val isRightBattery = if (masterSide == EarbudSide.LEFT) {
                                otherLevel
                            } else {
                                info.masterLevel
                            }
                            batteryLevels[EarbudSide.LEFT] = isLeftBattery
                            batteryLevels[EarbudSide.RIGHT] = isRightBattery
                            // A negative level marks that side as not connected; a level of 0
                            // still counts as connected.
                            connected[EarbudSide.LEFT] = isLeftBattery >= 0
                            connected[EarbudSide.RIGHT] = isRightBattery >= 0
                            broadcastEvent(VocaEvent.BATTERY_LEVEL_CHANGED)

                            // 通知 Flutter 端：{1: leftLevel, 2: rightLevel}
                            val data = batteryLevels.map { it.key.value to it.value }.toMap()
                            app.vocaManager!!.channel.invokeMethod("reportBatteryLevels", data, null)
                        }
                    }
                }
            }
        })

        // TWS 型号额外发送一条自定义命令
        if (model == VocaModel.TWS) {
            // The command is sent right after the battery request is queued, without waiting for
            // its reply.
            val pduCmd: ByteArray = AppUtils.intsToBytes(5, 90, 6, 0, 18, 32, 210, 0, 0, 0)
            sendCommand(pduCmd)
        }
    }

    /** 通过 Lorvevel SDK 发送自定义原始命令。 */
    fun sendCommand(command: ByteArray) {
        val control = LorvevelSdkManager.instance.deviceControl
        val cmd = LorvevelCmdSettings()
        // No listener is passed, so any reply to this command reaches only the global listeners
        // registered in setState, such as modeListener.
        cmd.respType = 0x5b.toByte()
        cmd.command = command
        control.sendCustomCommand(cmd, null)
    }

    /** 切换设备状态并广播 STATE_CHANGED 事件。 */
    fun setState(newState: Int) {
        // Repeating the current state is ignored, so there are no duplicate STATE_CHANGED events
        // or channel reports.
        if (newState == state) {
            return
        }
        state = newState
        val control = LorvevelSdkManager.instance.deviceControl
        if (state == 2) { // connected
            // The five global listeners exist only while the state is 2; state 0 removes them, so
            // each connect/disconnect cycle registers them once.
            control?.registerGlobalListener(twsListener)
            control?.registerGlobalListener(ancListener)
            control?.registerGlobalListener(infoListener)
            control?.registerGlobalListener(eqListener)
            control?.registerGlobalListener(modeListener)
            // The report is delayed by 600 and sends the captured newState, so Flutter still
            // receives 2 even if the state changed again in between.
            Handler(Looper.getMainLooper()).postDelayed({
                broadcastEvent(VocaEvent.STATE_CHANGED)
                app.vocaManager!!.channel.invokeMethod("reportState", newState, null)
            }, 600)
            return
        }
        if (state == 0) { // disconnected
            control?.unregisterGlobalListener(twsListener)
            control?.unregisterGlobalListener(ancListener)
            control?.unregisterGlobalListener(infoListener)
            control?.unregisterGlobalListener(eqListener)
            control?.unregisterGlobalListener(modeListener)
            // Clearing the caches and eqSettings makes the next writeEqualizer re-read all EQ
            // settings from the device after a reconnect.
            connected.clear()
            batteryLevels.clear()
            eqSettings = null
        }
        // States other than 2, such as 1 and 3, reach only this immediate broadcast without
        // touching listeners.
        Log.i("xxx", "state = $newState")
        broadcastEvent(VocaEvent.STATE_CHANGED)
        app.vocaManager!!.channel.invokeMethod("reportState", newState, null)
    }

    /**
     * Makes the bare launch calls in the listeners run in the MainScope created for this device.
     */
    public override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /** 设备事件监听器接口。 */
    interface StateListener {
        fun onDeviceEvent(event: VocaEvent)
    }

    /**
     * Status codes not listed in the when block are logged and otherwise ignored.
     */
    val connectionListener: LorvevelConnector.ConnectionListener = object : LorvevelConnector.ConnectionListener {
        override fun onStatusChanged(status: Int) {
            Log.i("xxx", "STATUS: $status")
            launch(Dispatchers.Main) {
                when (status) {
                    1011 -> setState(1)
                    // Posts a DeviceStateTask built with this device and 1 after 100, instead of
                    // changing the state directly.
                    1012 -> Handler(Looper.getMainLooper())
                        .postDelayed(DeviceStateTask(this@VocaDevice, 1), 100)
                    1021, 1022 -> {
                        // The connection listener is removed only while shouldReconnect is true;
                        // otherwise it stays registered for later status codes.
                        if (shouldReconnect) {
                            LorvevelSdkManager.instance.connector.unregisterConnectionListener(
                                connectionListener
                            )
                        }
                        setState(0)
                    }
                    1031, 1032 -> {
                        // These codes always remove the listener before state 3, so a new
                        // connect() must register it again.
                        LorvevelSdkManager.instance.connector.unregisterConnectionListener(
                            connectionListener
                        )
                        setState(3)
                    }
                }
            }
        }
    }

    /** 当前 ANC 模式是否正在写入和待写入的 ANC 设置。 */
    var ancBusy = false
    /**
     * Holds at most one queued setting; each writeAnc call during a write replaces the previous
     * one.
     */
    var pendingAnc: LorvevelAncSettings? = null

    /** 是否正在写入 EQ（等待设备回调）。 */
    var eqBusy = false
    /**
     * The three pending lists are set and cleared together; flushPendingEqualizer writes only when
     * all three are non-null.
     */
    var pendingFrequencies: List<Float>? = null
    var pendingQValues: List<Float>? = null
    var pendingGains: List<Float>? = null
    @JvmField
    var eqSettings: MutableList<LorvevelEQSettings>? = null

    /**
     * Stays null until a successful TWS_STATUS message arrives, and becomes null again if its
     * content is not a Boolean.
     */
    var twsStatus: Boolean? = null
    val batteryThreshold = 30
    var shouldReconnect = true

    /** 记录设备上报的 TWS 状态。 */
    val twsListener: LorvevelDeviceListener = object : LorvevelDeviceListener {
        fun update(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            // Failed statuses, null messages and other message IDs leave twsStatus unchanged.
            if (status == LorvevelStatusCode.STATUS_SUCCESS && msg != null) {
                if (msg.msgID != LorvevelMessageID.TWS_STATUS) {
                    return
                }
                twsStatus = msg.msgContent as? Boolean
            }
        }

        override fun onChanged(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            update(status, msg)
        }

        override fun onRead(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            update(status, msg)
        }
    }

    /** 将设备上报的 ANC 设置转发给 Flutter 端。 */
    val ancListener: LorvevelDeviceListener = object : LorvevelDeviceListener {
        fun report(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?, isRead: Boolean) {
            if (status == LorvevelStatusCode.STATUS_SUCCESS && msg != null) {
                // Only ANC status messages are forwarded; the settings sent are taken from the
                // first entry of the message content list.
                if (msg !is LorvevelAncStatusMsg) {
                    return
                }
                launch(Dispatchers.Main) {
                    val list = msg.msgContent as LinkedList<*>
                    val manager = app.vocaManager!!
                    val settings = list[0] as LorvevelAncSettings
                    val isPush = msg.isPush
                    val data = mapOf(
                        "filter" to settings.filter,
                        "mode" to settings.ancMode,
                        "gain" to settings.gain,
                        "isRead" to isRead,
                        "isPush" to isPush,
                    )
                    manager.channel.invokeMethod("reportAnc", data, null)
                }
            }
        }

        override fun onChanged(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            report(status, msg, false)
        }

        override fun onRead(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            report(status, msg, true)
        }
    }

    val infoListener: LorvevelDeviceListener = object : LorvevelDeviceListener {
        fun report(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            launch(Dispatchers.Main) {
                // Any successful message counts; the content is not inspected here.
                if (status == LorvevelStatusCode.STATUS_SUCCESS && msg != null) {
                    broadcastEvent(VocaEvent.FIRMWARE_VERSION_CHANGED)
                }
            }
        }

        override fun onChanged(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            report(status, msg)
        }

        override fun onRead(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            report(status, msg)
        }
    }

    val eqListener: LorvevelDeviceListener = object : LorvevelDeviceListener {
        fun report(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            launch(Dispatchers.Main) {
                Log.i("xxx", "EQ: $status $msg")
                // A null status ends the coroutine before the report is built, so no
                // EnvironmentReport is made for it.
                EnvironmentReport(msg, status ?: return@launch, this@VocaDevice).report()
            }
        }

        override fun onChanged(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            report(status, msg)
        }

        override fun onRead(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            report(status, msg)
        }
    }

    val modeListener: LorvevelDeviceListener = object : LorvevelDeviceListener {
        fun report(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            launch(Dispatchers.Main) {
                Log.i("xxx", "MODE: $status $msg")
                // Both reports receive the same message; a null status skips both of them, because
                // return@launch comes before the first.
                CustomResponseReport(msg, status ?: return@launch, this@VocaDevice).report()
                SealingStatusReport(msg, status, this@VocaDevice).report()
            }
        }

        override fun onChanged(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            report(status, msg)
        }

        override fun onRead(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            report(status, msg)
        }
    }

    /** OTA 进度与状态监听器。 */
    val otaListener: LorvevelFOTAControl.LorvevelFOTAStatusListener =
        object : LorvevelFOTAControl.LorvevelFOTAStatusListener {
            override fun onFotaProgressChanged(progress: Int) {
                launch(Dispatchers.Main) {
                    // Progress is sent to Flutter as a Double.
                    app.vocaManager!!.channel.invokeMethod(
                        "reportFirmwareUpdateProgress",
                        progress.toDouble(),
                        null
                    )
                }
            }

            override fun onFotaStatusChanged(status: FotaStatus?) {
                launch(Dispatchers.Main) {
                    val manager = app.vocaManager!!
                    when (status) {
                        FotaStatus.STATUS_STARTED ->
                            manager.reportFirmwareUpdateStatus(OtaPhase.STARTED)
                        // Reboot posts a DelayedAction built with 9 and this device after 1000
                        // instead of reporting a phase.
                        FotaStatus.STATUS_REBOOT -> Handler(Looper.getMainLooper())
                            .postDelayed(DelayedAction(9, this@VocaDevice), 1000)
                        // After a success the phase is reported and connect() is called again,
                        // both 3000 after the status arrives.
                        FotaStatus.STATUS_SUCCEED -> Handler(Looper.getMainLooper())
                            .postDelayed({
                                manager.reportFirmwareUpdateStatus(OtaPhase.SUCCEEDED)
                                connect()
                            }, 3000)
                        FotaStatus.USER_CANCELLED -> Handler(Looper.getMainLooper())
                            .postDelayed({ manager.reportFirmwareUpdateStatus(OtaPhase.CANCELED) }, 3000)
                        else -> Handler(Looper.getMainLooper())
                            .postDelayed({ manager.reportFirmwareUpdateStatus(OtaPhase.FAILED) }, 100)
                    }
                }
            }
        }

    /** 写入 ANC 设置；写入进行中时只保留最新的一次待写入设置。 */
    fun writeAnc(settings: LorvevelAncSettings) {
        // Example: writing A, then B and C while A is in flight leaves C pending; after A's
        // onChanged, C is written and B is dropped.
        if (ancBusy) {
            pendingAnc = settings
            return
        }
        ancBusy = true
        LorvevelSdkManager.instance.deviceControl.setAncSetting(settings, false,
            object : LorvevelDeviceListener {
                override fun onChanged(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
                    launch(Dispatchers.Main) {
                        val next = pendingAnc
                        pendingAnc = null
                        // The busy flag is cleared whatever the status is; only onChanged releases
                        // it, onRead does nothing.
                        ancBusy = false
                        if (next == null) return@launch
                        // Calls writeAnc only after clearing pendingAnc and ancBusy, so the
                        // recursive call starts a new write instead of queuing itself again.
                        writeAnc(next)
                    }
                }

                override fun onRead(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {}
            })
    }

    /** 结束当前 EQ 写入，并写入期间积压的最新一组参数。 */
    fun flushPendingEqualizer() {
        val frequencies = pendingFrequencies
        val qValues = pendingQValues
        val gains = pendingGains
        // The pending lists are cleared and eqBusy reset before writing, so writeEqualizer sends
        // the queued lists instead of storing them again.
        pendingFrequencies = null
        pendingQValues = null
        pendingGains = null
        eqBusy = false
        if (frequencies != null && qValues != null && gains != null) {
            writeEqualizer(frequencies, qValues, gains)
        }
    }

    /** 写入自定义 EQ；首次写入前先读取设备上的全部 EQ 设置。 */
    fun writeEqualizer(frequencies: List<Float>, qValues: List<Float>, gains: List<Float>) {
        // While a write or the initial read is in flight, only the newest three lists are kept;
        // earlier queued ones are dropped.
        if (eqBusy) {
            pendingFrequencies = frequencies
            pendingQValues = qValues
            pendingGains = gains
            return
        }
        eqBusy = true
        if (eqSettings == null) {
            // The first write reads every EQ setting from the device so that writeEqualizer2 can
            // find whether category 101 already exists.
            LorvevelSdkManager.instance.getPeqControl().getAllEQSettings(object : LorvevelDeviceListener {
                override fun onChanged(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {}

                override fun onRead(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
                    launch(Dispatchers.Main) {
                        if (status == LorvevelStatusCode.STATUS_SUCCESS) {
                            val eqMsg = msg as? LorvevelEQStatusMsg
                            if (eqMsg != null) {
                                val content = eqMsg.msgContent as LinkedList<*>
                                // Entries of any other type in the content list are skipped.
                                eqSettings = content.filterIsInstance<LorvevelEQSettings>().toMutableList()
                                writeEqualizer2(frequencies, qValues, gains)
                            } else {
                                // On failure the busy flag is released and any queued lists are
                                // written, which starts a new read because eqSettings is still
                                // null.
                                flushPendingEqualizer()
                            }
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

    /** 以类别 101 写入自定义 EQ 参数。 */
    fun writeEqualizer2(frequencies: List<Float>, qValues: List<Float>, gains: List<Float>) {
        // Expects frequencies, qValues and gains of equal length: the loop follows frequencies,
        // while the band count uses gains.size.
        val settings = eqSettings ?: return
        // 类别 101 已存在时使用其位置（从 1 开始），否则追加到末尾
        var index = -1
        for (i in settings.indices) {
            if (settings[i].categoryId == 101) {
                // Example: with three settings and category 101 at list index 1, index is 2; with
                // no 101 entry, index stays -1 and payloadIndex becomes 4.
                index = i + 1
                break
            }
        }
        val isNew = index < 0
        val payloadIndex = if (isNew) settings.size + 1 else index
        val payload = LorvevelEQPayload()
        payload.setIndex(payloadIndex)
        payload.setBandCount(gains.size)
        payload.setSampleRate(44100)
        payload.setAllSampleRates(intArrayOf(44100, 48000, 88200, 96000))
        payload.setLeftGain(-4.0f)
        payload.setIirParams(LinkedList())
        for (i in frequencies.indices) {
            val iirParams = payload.getIirParams()
            val param = LorvevelEQPayload.EQIDParam()
            param.setBandType(2)
            param.setFrequency(frequencies[i])
            param.setGainValue(gains[i])
            param.setQValue(qValues[i])
            iirParams.add(param)
        }
        LorvevelSdkManager.instance.getPeqControl().setEQSetting(101, payload, true,
            object : LorvevelDeviceListener {
                override fun onChanged(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
                    launch(Dispatchers.Main) {
                        // After a new category is created, the returned setting is appended to
                        // eqSettings so the next write reuses its position instead of appending
                        // again.
                        if (status == LorvevelStatusCode.STATUS_SUCCESS && isNew) {
                            val eqMsg = msg as? LorvevelEQStatusMsg
                            if (eqMsg != null) {
                                val content = eqMsg.msgContent as LinkedList<*>
                                eqSettings?.add(content[0] as LorvevelEQSettings)
                            }
                        }
                        // Called on every onChanged, success or not, so eqBusy is released and any
                        // queued lists are written next.
                        flushPendingEqualizer()
                    }
                }

                override fun onRead(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {}
            })
    }


}
