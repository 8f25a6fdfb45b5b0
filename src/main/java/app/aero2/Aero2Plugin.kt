/*
 * Connects a Flutter method channel to the earbud device held by the app object. Dart calls arrive
 * in onMethodCall, which reads the arguments and forwards them to the current device or to the SDK
 * manager singleton. Most calls are answered with null straight away. QR scanning and firmware
 * file picking open another activity, so their result is stored in pendingResult and answered from
 * onActivityResult. Firmware update goes in order: firmwareFile is filled, startFirmwareUpdate
 * registers the OTA listener and starts the transfer, then finishFirmwareUpdate unregisters it and
 * deletes the file. Native code sends progress back over the same channel through
 * reportFirmwareUpdateStatus.
 */
package app.aero2

import android.app.Activity
import android.content.Intent
import android.view.WindowManager
import app.devices.DeviceStore
import app.device.control.LorvevelSdkManager
import app.file.copyUriToCache
import app.file.getFileName
import com.lorvevel.sdk.api.message.LorvevelAncSettings
import com.dorrotia.controlapp.App
import com.dorrotia.controlapp.equalizersharing.EqualizerQRScanNewActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import java.io.File
import ui.dialogs.ThemeColor

/**
 * Acts as its own coroutine scope, so jobs it launches, such as firmware downloads, are tied to
 * the plugin's lifetime.
 */
class Aero2Plugin(private val app: App) : FlutterPlugin, MethodCallHandler, ActivityAware,
    ActivityResultListener, CoroutineScope {

    /**
     * MainScope gives a SupervisorJob on the main dispatcher, so one failing child does not cancel
     * the others.
     */
    override val coroutineContext = MainScope().coroutineContext

    /**
     * Assigned in onAttachedToEngine; reportFirmwareUpdateStatus throws
     * UninitializedPropertyAccessException if it is called before that.
     */
    lateinit var channel: MethodChannel
    /**
     * Null between a detach and a reattach; the handlers that need UI then reply null or false
     * instead of opening anything.
     */
    private var activity: Activity? = null
    /**
     * Both request codes let onActivityResult skip results that belong to other listeners.
     */
    private val requestCodeScanQr = 10001
    private val requestCodeFirmwareFile = 10002
    /**
     * Holds at most one reply that is waiting for an activity result; a newer request first
     * answers the older one with null so Dart is not left waiting.
     */
    private var pendingResult: MethodChannel.Result? = null
    val firmwareFileName = "aero2-firmware.bin"
    /**
     * Set when the file picker returns, read by startFirmwareUpdate, and deleted and cleared by
     * finishFirmwareUpdate.
     */
    var firmwareFile: File? = null

    fun reportFirmwareUpdateStatus(status: Aero2Device.ConnectStep) {
        // Sends the step's value as a one-way call with no result callback.
        channel.invokeMethod("reportFirmwareUpdateStatus", status.value)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the name used by the Dart side, or calls never reach this
        // handler.
        channel = MethodChannel(binding.binaryMessenger, "com.dorrotia.controlapp.aero2")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // cancelChildren leaves the scope itself alive, so a later attach can launch new jobs.
        coroutineContext.cancelChildren()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Without this registration, onActivityResult would never see the scan or picker results.
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * A configuration change is handled like a detach; the reattach below picks up the new
     * activity instance.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    /**
     * Branches that reply by themselves, or hand the result to another component, return early;
     * the rest fall through to success(null) at the end, which only confirms the call was
     * dispatched, not that the device finished it.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "connect" -> app.aeroProDevice?.connect()
            "disconnect" -> {
                val aeroPro = app.aeroProDevice
                if (aeroPro != null) {
                    val connector = LorvevelSdkManager.instance.connector
                    // The flag is reset before disconnecting, and the device state is set to 0
                    // right after, without waiting for any callback from the connector.
                    connector.pendingDisconnect = false
                    connector.disconnect()
                    aeroPro.state = 0
                }
            }
            "writeEqualizer" -> {
                // Dart Float32List arrives as FloatArray; a missing key throws here, before any
                // device call is made.
                val frequencies = call.argument<FloatArray>("frequencies")!!
                val factors = call.argument<FloatArray>("factors")!!
                val gains = call.argument<FloatArray>("gains")!!
                app.aeroProDevice?.writeEqualizer(frequencies.asList(), factors.asList(), gains.asList())
            }
            "readAdaptiveLevel" -> {
                if (app.aeroProDevice != null)
                    // The SDK call is given a null callback, so no data comes back through this
                    // result, which just gets null.
                    LorvevelSdkManager.instance.deviceControl.getEnvironmentDetectionInfo(null)
            }
            "readAnc" -> {
                if (app.aeroProDevice != null)
                    LorvevelSdkManager.instance.deviceControl.getAncSetting(null)
            }
            "readBatteryLevels" -> app.aeroProDevice?.readBatteryLevels()
            "getKey" -> {
                result.success(app.aeroProDevice?.address)
                return
            }
            "writeAnc" -> {
                // Dart int arrives as Int while it fits in 32 bits, and Dart double arrives as
                // Double.
                val filter = call.argument<Int>("filter")!!
                val mode = call.argument<Int>("mode")!!
                val gain = call.argument<Double>("gain")!!
                val setting = LorvevelAncSettings()
                setting.filter = filter
                setting.ancMode = mode
                setting.gain = gain
                app.aeroProDevice?.writeAnc(setting)
            }
            "getDisplayName" -> {
                // Falls back to a fixed default name when the store has no saved name for the
                // address; replies null when there is no device.
                app.aeroProDevice?.let {
                    val deviceStore = DeviceStore(it.app)
                    result.success(deviceStore.getDeviceName(it.address) ?: "AERO PRO")
                } ?: result.success(null)
                return
            }
            "getModel" -> {
                result.success(app.aeroProDevice?.color?.value)
                return
            }
            "readFirmwareVersion" -> app.aeroProDevice?.let { device ->
                device.launch(Dispatchers.IO) { ReadFirmwareVersionJob(this, device).run() }
            }
            "setShouldAlertTwsOff" -> app.showNotTwsError = true
            "writeGamingModeOnOff" -> {
                // A non-Boolean argument throws ClassCastException. Note the encoding: true is
                // sent as 2 and false as 1.
                val enabled = call.arguments as Boolean
                if (app.aeroProDevice != null)
                    LorvevelSdkManager.instance.deviceControl.setSmartSwitchStatus(if (enabled) 2 else 1, null)
            }
            "readGamingModeOnOff" -> {
                if (app.aeroProDevice != null)
                    LorvevelSdkManager.instance.deviceControl.getSmartSwitchStatus(null)
            }
            "readEnvironmentDetectionOnOff" -> {
                if (app.aeroProDevice != null)
                    LorvevelSdkManager.instance.deviceControl.getEnvironmentDetectionStatus(null)
            }
            "writeEnvironmentDetectionOnOff" -> {
                val enabled = call.arguments as Boolean
                if (app.aeroProDevice != null)
                    // Unlike the gaming switch, this one encodes true as 1 and false as 0.
                    LorvevelSdkManager.instance.deviceControl.setEnvironmentDetectionStatus(if (enabled) 1 else 0, null)
            }
            "scanEqualizerQR" -> {
                val bandCount = call.argument<Int>("bandCount")
                val minimumGains = call.argument<DoubleArray>("minimumGains")
                val maximumGains = call.argument<DoubleArray>("maximumGains")
                val activity = activity
                if (activity == null) {
                    result.success(null)
                    return
                }
                // Answers a request that is still waiting with null before this one replaces it.
                pendingResult?.success(null)
                pendingResult = result
                val intent = Intent(app, EqualizerQRScanNewActivity::class.java)
                intent.putExtra("bandCount", bandCount)
                intent.putExtra("minimumGains", minimumGains)
                intent.putExtra("maximumGains", maximumGains)
                // Sends the enum ordinal, so reordering ThemeColor entries changes the value the
                // scan screen receives.
                intent.putExtra("flavor", ThemeColor.AERO2.ordinal)
                activity?.startActivityForResult(intent, requestCodeScanQr)
                // answered later from onActivityResult
                return
            }
            "selectFirmwareFile" -> {
                val activity = activity
                if (activity == null) {
                    result.success(null)
                    return
                }
                pendingResult?.success(null)
                pendingResult = result
                // Any MIME type may be picked; the file's content is not checked here.
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "*/*"
                activity?.startActivityForResult(intent, requestCodeFirmwareFile)
                // answered later from onActivityResult
                return
            }
            "downloadFirmwareFile" -> {
                val activity = activity
                if (activity == null) {
                    result.success(false)
                    return
                }
                // Any argument that is not a String is answered with false, and no download
                // starts.
                val firmwareSource = call.arguments as? String
                if (firmwareSource == null) {
                    result.success(false)
                    return
                }
                // The job gets the coroutine scope, the plugin and the raw result, and is expected
                // to answer the result itself.
                launch(Dispatchers.IO) { DownloadFirmwareFile(this, this@Aero2Plugin, activity, firmwareSource, result).run() }
                return
            }
            "startFirmwareUpdate" -> {
                val file = firmwareFile
                if (file != null) {
                    app.aeroProDevice?.let { device ->
                        LorvevelSdkManager.instance.fotaControl.registerOTAStatusListener(device.otaListener)
                        // If there is no file or no device, nothing starts and the call still gets
                        // null.
                        device.launch(Dispatchers.IO) { StartFirmwareTransfer(file, device).run() }
                    }
                }
            }
            "finishFirmwareUpdate" -> {
                val device = app.aeroProDevice
                if (device != null)
                    LorvevelSdkManager.instance.fotaControl.unregisterOTAStatusListener(device.otaListener)
                // After cleanup, a new file has to be selected or downloaded before the next
                // update.
                firmwareFile?.let { file ->
                    if (file.exists()) {
                        file.delete()
                    }
                }
                firmwareFile = null
            }
            "sendCustomCommand" -> {
                val command = call.arguments as ByteArray
                app.aeroProDevice?.sendCommand(command)
            }
            "setStateResponderOnOff" -> (call.arguments as? Boolean)?.let {
                val mirror = app.aeroProDevice
                if (mirror != null)
                    mirror.active = it
            }
            "keepAwake" -> activity?.let { activity ->
                val arg = call.arguments as? Boolean
                if (arg != null) {
                    // Infix and binds tighter than !=; for example, flags 0x180 and 0x80 gives
                    // 0x80, which is non-zero, so current is true.
                    val current = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
                    // The window flag is changed only when the requested state differs from the
                    // current one.
                    if (arg && !current) {
                        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    } else if (!arg && current) {
                        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }
            }
            else -> {
                // Dart sees this as a MissingPluginException, and success is not sent as well.
                result.notImplemented()
                return
            }
        }
        result.success(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false for other request codes lets other listeners handle their own results.
        if (requestCode != requestCodeScanQr && requestCode != requestCodeFirmwareFile) return false
        // Without a waiting reply, even our own codes are reported as not handled.
        val result = pendingResult ?: return false
        pendingResult = null
        when (requestCode) {
            requestCodeScanQr -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // A share code takes priority over raw gains; if neither is present, the reply
                    // is null.
                    val string = data.getStringExtra("shareCode")
                    if (string != null) {
                        result.success(string)
                        return true
                    }
                    val byteArray = data.getByteArrayExtra("gains")
                    if (byteArray != null) {
                        val intArray = mutableListOf<Int>()
                        for (i in byteArray) {
                            // toInt keeps the sign, so the byte 0xF6 becomes -10, not 246.
                            intArray.add(i.toInt())
                        }
                        // An IntArray reaches Dart as an Int32List.
                        result.success(intArray.toIntArray())
                        return true
                    }
                }
                result.success(null)
                return true
            }
            requestCodeFirmwareFile -> {
                val activity = this.activity
                val uri = data?.data
                if (resultCode != Activity.RESULT_OK || activity == null || uri == null) {
                    result.success(null)
                    return true
                }
                // The file is copied before replying, so firmwareFile is set by the time Dart
                // receives the name.
                firmwareFile = activity.copyUriToCache(uri, firmwareFileName)
                // A picked file is answered with a non-null name, while a cancelled pick is
                // answered with null above.
                result.success(activity.getFileName(uri) ?: "")
            }
            else -> return false
        }
        return true
    }
}
