/*
 * Bridges a Flutter method channel to the connected headset held in `app.forgeProDevice` and to
 * the `LorvevelSdkManager` singleton, answering each Dart call by name in `onMethodCall`. Most
 * device calls reply at once with null or a plain value and do not wait for the device. Two calls,
 * the equalizer QR scan and the firmware file pick, open another activity and park their reply in
 * `pendingResult` until `onActivityResult` answers it. A firmware update needs a fixed order:
 * `selectFirmwareFile` or `downloadFirmwareFile` fills `firmwareFile`, `startFirmwareUpdate` uses
 * it, and `finishFirmwareUpdate` deletes it and unregisters the OTA listener.
 */
package app.forge2

import app.device.control.LorvevelSdkManager
import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import com.lorvevel.sdk.api.message.LorvevelAncSettings
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo
import com.dorrotia.controlapp.App
import com.dorrotia.controlapp.equalizersharing.EqualizerQRScanNewActivity
import app.devices.DeviceStore
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import app.file.copyUriToCache
import app.file.getFileName
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.FlutterPlugin
import ui.dialogs.ThemeColor

class ForgePlugin(
    private val app: App,
) : FlutterPlugin, MethodCallHandler, ActivityAware, ActivityResultListener,
    CoroutineScope by MainScope() {

    /**
     * The two request codes must differ, because `onActivityResult` uses them alone to tell a scan
     * result from a file pick.
     */
    private val scanRequestCode = 10001
    /**
     * Both copy paths, download and pick, pass this same cache name, so the firmware cache only
     * ever refers to one file name.
     */
    val firmwareFileName = "forge2-firmware.bin"
    private val pickRequestCode = 10002

    /**
     * Assigned only in `onAttachedToEngine`, so calling `reportFirmwareUpdateStatus` or detaching
     * before that throws `UninitializedPropertyAccessException`.
     */
    lateinit var channel: MethodChannel
    /**
     * At most one activity-backed reply waits at a time; starting a new scan or pick first answers
     * the older reply with null so it is never left unanswered.
     */
    private var pendingResult: MethodChannel.Result? = null

    /**
     * Null between detaching and reattaching; the calls that open an activity or copy a file check
     * it first and answer with null or false.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(
            binding.binaryMessenger,
            "com.dorrotia.controlapp.forge2",
        ).also {
            it.setMethodCallHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clears the handler and then cancels only children of this plugin's `MainScope`; work
        // launched through `device.launch` belongs to the device's scope and keeps running.
        channel.setMethodCallHandler(null)
        coroutineContext.cancelChildren()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * A missing or mistyped argument in the casting branches (`args as ByteArray`, the
     * `writeEqualizer` arrays, the ANC values, `!!` in side tone) throws before any reply is sent.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments

        val app = this.app

        when (call.method as String?) {
            "scanEqualizerQR" -> {
                val bandCount: Int? = call.argument<Int>("bandCount")
                val minimumGains = call.argument<DoubleArray>("minimumGains")
                val maximumGains = call.argument<DoubleArray>("maximumGains")

                if (activity == null) {
                    result.success(null)
                    return
                }
                pendingResult?.success(null)
                pendingResult = result

                val intent = Intent(app, EqualizerQRScanNewActivity::class.java)
                intent.putExtra("bandCount", bandCount)
                intent.putExtra("minimumGains", minimumGains)
                intent.putExtra("maximumGains", maximumGains)
                // Passes the enum ordinal, so reordering the `ThemeColor` constants changes the
                // value the scan activity receives.
                intent.putExtra("flavor", ThemeColor.VOCA.ordinal)

                activity?.startActivityForResult(intent, scanRequestCode)
            }

            "getKey" -> {
                // The reply is the device's address, or null when no device is present.
                val device = app.forgeProDevice
                result.success(device?.address)
            }

            "sendCustomCommand" -> {
                // The whole argument must be a byte array; the reply is null whether or not a
                // device received the bytes.
                val bytes = args as ByteArray

                val device = app.forgeProDevice
                device?.sendCommand(false, bytes)

                result.success(null)
            }

            "downloadFirmwareFile" -> {
                // The local copy lets the coroutine keep a non-null activity even if the field is
                // cleared while copying.
                val activity = activity
                if (activity == null) {
                    result.success(false)
                } else {
                    // Although named `fileName`, the string is parsed as a URI, so it must be a
                    // full URI string and not a bare name.
                    val fileName = args as? String
                    if (fileName != null) {
                        // The copy runs on IO inside the plugin scope, so detaching from the
                        // engine cancels it and the call then never gets a reply.
                        launch(context = Dispatchers.IO) {
                            val file = activity.copyUriToCache(
                                uri = Uri.parse(fileName),
                                fileName = firmwareFileName
                            )

                            // Switches back to Main to set `firmwareFile` and to reply, as Flutter
                            // results are answered on the main thread; true means a cached file
                            // was produced.
                            withContext(Dispatchers.Main) {
                                firmwareFile = file
                                result.success(file != null)
                            }
                        }
                    } else {
                        result.success(false)
                    }
                }
            }

            "readFirmwareVersion" -> {
                val device = app.forgeProDevice
                if (device != null) {
                    // Replies null right away; the version read runs afterwards in the device's
                    // own scope on IO.
                    device.launch(context = Dispatchers.IO) {
                        ReadFirmwareVersionCoroutine(device, true).invokeSuspend(this)
                    }
                }

                result.success(null)
            }

            "writeEqualizer" -> {
                // Each value must arrive as an exactly typed array (for example a Float32List for
                // the float arrays); a plain Dart list fails the cast.
                val types = call.argument<Any>("types") as IntArray
                val frequencies = call.argument<Any>("frequencies") as FloatArray
                val factors = call.argument<Any>("factors") as FloatArray
                val gains = call.argument<Any>("gains") as FloatArray

                val device = app.forgeProDevice
                // With a device, the reply is whatever value the `setEqSettings` callback passes;
                // without one, the branch below replies null, so exactly one of the two answers.
                device?.setEqSettings(
                    types.asList(),
                    frequencies.asList(),
                    factors.asList(),
                    gains.asList(),
                    { result.success(it) }
                )
                if (device == null) {
                    result.success(null)
                }
            }

            "finishFirmwareUpdate" -> {
                // Undoes the listener registration done in `startFirmwareUpdate`; the cached file
                // is deleted and the field cleared, so a later start without a new pick or
                // download does nothing.
                val device = app.forgeProDevice
                if (device != null) {
                    LorvevelSdkManager.instance.fotaControl
                        .unregisterOTAStatusListener(device.otaListener)
                }
                firmwareFile?.let {
                    if (it.exists()) {
                        it.delete()
                    }
                }
                firmwareFile = null

                result.success(null)
            }

            "readAncSettings" -> {
                // Like the other read calls below, this passes a null callback and replies null at
                // once; the device is only checked for presence and no device data travels in the
                // reply.
                val device = app.forgeProDevice
                if (device != null) {
                    LorvevelSdkManager.instance.deviceControl.getAncSetting(null)
                }

                result.success(null)
            }

            "readEnvironmentAdaptiveLevel" -> {
                val device = app.forgeProDevice
                if (device != null) {
                    LorvevelSdkManager.instance.deviceControl.getEnvironmentDetectionInfo(null)
                }

                result.success(null)
            }

            "readEnvironmentDetectionOnOff" -> {
                val device = app.forgeProDevice
                if (device != null) {
                    LorvevelSdkManager.instance.deviceControl.getEnvironmentDetectionStatus(null)
                }

                result.success(null)
            }

            "readBatteryLevels" -> {
                val device = app.forgeProDevice
                if (device != null) {
                    LorvevelSdkManager.instance.deviceControl.getBatteryInfo(null)
                }

                result.success(null)
            }

            "setShouldAlertTwsOff" -> {
                // Only ever set to true here; nothing in this handler clears it.
                app.showNotTwsError = true

                result.success(null)
            }

            "startFirmwareUpdate" -> {
                // Without a cached file or a device the call does nothing but still replies null,
                // so Dart cannot tell from the reply whether an update started.
                val file = firmwareFile
                if (file != null) {
                    val device = app.forgeProDevice
                    if (device != null) {
                        // The listener stays registered until `finishFirmwareUpdate` removes it.
                        LorvevelSdkManager.instance.fotaControl
                            .registerOTAStatusListener(device.otaListener)

                        // The transfer is started on IO, as StartFirmwareUpdateTask does it.
                        device.launch(context = Dispatchers.IO) {
                            StartFirmwareUpdateTask(file, device).run()
                        }
                    }
                }

                result.success(null)
            }

            "writeAncSettings" -> {
                val ancSettings = LorvevelAncSettings()
                // The casts are exact: a gain sent from Dart as the integer 1 arrives as an
                // Integer, not a Double, and fails; the gains must be sent as doubles such as 1.0.
                ancSettings.setFilter(call.argument<Any>("filter") as Int)
                ancSettings.setAncMode(call.argument<Any>("mode") as Int)
                ancSettings.setGain(call.argument<Any>("gain") as Double)
                ancSettings.setAncGain(call.argument<Any>("ancGain") as Double)
                ancSettings.setPassthruGain(call.argument<Any>("leakthroughGain") as Double)

                val device = app.forgeProDevice
                if (device != null) {
                    LorvevelSdkManager.instance.deviceControl.setAncSetting(
                        ancSettings,
                        false,
                        null
                    )
                }

                result.success(null)
            }

            "disconnect" -> {
                val device = app.forgeProDevice
                if (device != null) {
                    // The pending-disconnect flag is cleared before disconnecting, and the local
                    // state is updated right after, without waiting for the link to drop.
                    LorvevelSdkManager.instance.connector.pendingDisconnect = false
                    LorvevelSdkManager.instance.connector.disconnect()
                    device.updateState(0)
                }

                result.success(null)
            }

            "writeSideToneStatus" -> {
                val onOff = call.argument<Boolean>("onOff")!!
                // Any Dart number is accepted and then narrowed to a short, so values outside the
                // short range wrap, for example 40000 becomes -25536.
                val level = call.argument<Number>("level")!!.toInt()

                val sideToneInfo = LorvevelSidetoneInfo(onOff, level.toShort())

                val device = app.forgeProDevice
                if (device != null) {
                    LorvevelSdkManager.instance.deviceControl.setSidetoneState(
                        sideToneInfo,
                        null
                    )
                }

                result.success(null)
            }

            "connect" -> {
                val device = app.forgeProDevice
                device?.connect()

                result.success(null)
            }

            "setStateResponderOnOff" -> {
                // A non-boolean argument is ignored silently and the reply is still null.
                val onOff = args as? Boolean
                if (onOff != null) {
                    val device = app.forgeProDevice
                    if (device != null) {
                        device.unregisterOnDisconnect = onOff
                    }
                }

                result.success(null)
            }

            "getDisplayName" -> {
                val device = app.forgeProDevice
                val displayName = if (device == null) {
                    null
                } else {
                    // A fresh `DeviceStore` is built per call; with no saved name the reply falls
                    // back to "FORGE PRO", and with no device it is null.
                    DeviceStore(device.app).getDeviceName(device.address) ?: "FORGE PRO"
                }

                result.success(displayName)
            }

            "readSideToneStatus" -> {
                val device = app.forgeProDevice
                if (device != null) {
                    LorvevelSdkManager.instance.deviceControl.getSidetoneState(null)
                }

                result.success(null)
            }

            "writeEnvironmentDetectionOnOff" -> {
                // The cast both checks the type and smart-casts `args`, so true maps to 1 and
                // false to 0.
                args as Boolean
                val onOff = if (args) 1 else 0

                val device = app.forgeProDevice
                if (device != null) {
                    LorvevelSdkManager.instance.deviceControl.setEnvironmentDetectionStatus(
                        onOff,
                        null
                    )
                }

                result.success(null)
            }

            "readSealingStatus" -> {
                val device = app.forgeProDevice
                if (device != null) {
                    LorvevelSdkManager.instance.deviceControl.getSealingStatus(null)
                }

                result.success(null)
            }

            "selectFirmwareFile" -> {
                if (activity == null) {
                    result.success(null)
                    return
                }
                pendingResult?.success(null)
                pendingResult = result

                // Any MIME type is offered, so the picker does not limit the choice to firmware
                // files.
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "*/*"
                }

                activity?.startActivityForResult(intent, pickRequestCode)
            }

            "getModel" -> {
                val device = app.forgeProDevice
                // Null when there is no device or it has no color.
                val model = device?.color?.value
                result.success(model)
            }

            else -> {
                // Also reached when the method name is null.
                result.notImplemented()
            }
        }

    }

    /**
     * Clears pendingResult only for this plugin's request codes, so one pending reply can be
     * answered at most once. Returns false with nothing pending or for other request codes, so
     * other listeners can handle the result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val pending = pendingResult
        if (pending == null || (requestCode != scanRequestCode && requestCode != pickRequestCode)) {
            return false
        } else {
            // The field is cleared before answering, so a reply already taken here cannot be taken
            // again by a later result.
            pendingResult = null
        }

        // A share code wins over raw gains; with neither, or on cancel, the reply is null.
        if (requestCode == scanRequestCode) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val shareCode = data.getStringExtra("shareCode")
                if (shareCode != null) {
                    pending.success(shareCode)
                } else {
                    val gains = data.getByteArrayExtra("gains")
                    if (gains != null) {
                        // Bytes are signed, so each widens to an int in -128..127, for example a
                        // stored 0xFA arrives as -6.
                        pending.success(gains.map(Byte::toInt).toIntArray())
                    } else {
                        pending.success(null)
                    }
                }
            } else {
                pending.success(null)
            }

            return true
        }

        if (requestCode == pickRequestCode) {
            val activity = activity
            val uri = data?.data
            if (resultCode == Activity.RESULT_OK && activity != null && uri != null) {
                // Unlike `downloadFirmwareFile`, this copy runs directly on the thread delivering
                // the activity result.
                firmwareFile = activity.copyUriToCache(
                    uri = uri,
                    fileName = firmwareFileName
                )

                val fileName = activity.getFileName(uri)
                // The reply is the display name, or an empty string when none is found; whether a
                // copy exists is tracked only through `firmwareFile`.
                pending.success(fileName ?: "")
            } else {
                pending.success(null)
            }
            return true
        }

        return false
    }

    /**
     * Set by both the download and pick paths, read by `startFirmwareUpdate`, and cleared by
     * `finishFirmwareUpdate`.
     */
    var firmwareFile: File? = null

    /**
     * Sends the stage's value to Dart with no reply callback; it needs `channel` set, and Flutter
     * channels expect this call on the main thread.
     */
    fun reportFirmwareUpdateStatus(status: LorvevelDeviceSession.OtaStage) {
        channel.invokeMethod(
            "reportFirmwareUpdateStatus",
            status.value,
            null
        )
    }

    companion object {
        /**
         * `linkedMapOf` keeps the keys in insertion order, for example `buildResultMap(true, 2,
         * "x")` gives {success=true, type=2, value=x}.
         */
        fun buildResultMap(success: Boolean, type: Int, value: Any?): LinkedHashMap<String, Any?> {
            return linkedMapOf("success" to success, "type" to type, "value" to value)
        }
    }
}
