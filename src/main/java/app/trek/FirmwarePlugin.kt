/*
 * Bridges Dart method-channel calls to the TREK device held by App and to the LorvevelSdkManager
 * singletons. Most calls issue a device request and reply null at once. File picking and equalizer
 * QR scanning start an activity and park the Dart result in pendingResult until onActivityResult
 * answers it. A firmware file reaches firmwareFile from the picker or a download.
 * startFirmwareUpdate then registers the device's OTA listener and transfers the file on IO, and
 * finishFirmwareUpdate unregisters the listener and deletes the file. Coroutines run in a
 * MainScope whose children are cancelled when the engine detaches.
 */
package app.trek

import android.app.Activity
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.view.WindowManager
import app.device.control.LorvevelSdkManager
import app.devices.DeviceStore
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
import io.flutter.plugin.common.PluginRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import ui.dialogs.ThemeColor
import java.io.File
import kotlin.coroutines.CoroutineContext

/**
 * Flutter plugin for the TREK device: OTA firmware updates, equalizer QR scanning and device settings.
 */
class FirmwarePlugin(val app: App) : FlutterPlugin, MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener, CoroutineScope {
    /**
     * Set only in onAttachedToEngine, so calling sendFirmwareUpdateStatus before attachment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var channel: MethodChannel
    /**
     * Holds at most one deferred reply, shared by the file picker and the QR scanner, so a new
     * request first completes the old one.
     */
    private var pendingResult: MethodChannel.Result? = null
    private var activity: Activity? = null
    /**
     * Written by the picker or a download, read by startFirmwareUpdate, and deleted and cleared by
     * finishFirmwareUpdate.
     */
    var firmwareFile: File? = null
    val scope: CoroutineScope = MainScope()
    val equalizerRequestCode = 10001
    /**
     * Download and picker both use this cache name, so the later source overwrites the earlier
     * file.
     */
    val firmwareFileName = "trek-firmware.bin"
    val filePickRequestCode = 10002
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.dorrotia.controlapp.trek").apply {
            setMethodCallHandler(this@FirmwarePlugin)
        }
    }

    /**
     * Registering the result listener here lets onActivityResult receive the picker and scanner
     * outcomes.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    /**
     * After a configuration change the new activity replaces the old one and the listener is
     * registered again.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * Cancelling children stops any download or transfer still running in this plugin's scope.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        coroutineContext.cancelChildren()
    }


    /**
     * Most branches reply before returning. selectFirmwareFile and scanEqualizerQR reply later in
     * onActivityResult, and downloadFirmwareFile replies from its coroutine.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getModel" -> result.success(app.trekDevice?.color?.value)

            "selectFirmwareFile" -> {
                // Without an activity nothing can be started, so the call answers null at once.
                if (activity == null) return result.success(null)
                // A previous unanswered picker or scanner call gets null, so its Dart future still
                // completes before the new result takes the slot.
                pendingResult?.success(null)
                pendingResult = result
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.setType("*/*")
                activity?.startActivityForResult(intent, filePickRequestCode)
            }

            "finishFirmwareUpdate" -> {
                val device = app.trekDevice
                // Removes the listener registered by startFirmwareUpdate. The file is deleted even
                // when no device is present.
                if (device != null) LorvevelSdkManager.instance.fotaControl.unregisterOTAStatusListener(device.otaListener)
                val file = firmwareFile
                if (file != null && file.exists()) file.delete()
                firmwareFile = null
                result.success(null)
            }

            "downloadFirmwareFile" -> {
                // A local copy lets the nullable var be smart-cast and keeps the same activity for
                // the coroutine.
                val activity = activity
                if (activity == null) {
                    result.success(false)
                } else {
                    val urlData = call.arguments as? String
                    // A missing or non-String argument replies false. Otherwise the download runs
                    // on IO, and its reply comes later from the main dispatcher.
                    if (urlData != null) launch(Dispatchers.IO) { downloadFirmwareFile(this@FirmwarePlugin, activity, urlData, result) }
                    else result.success(false)
                }
            }

            "getDisplayName" -> result.success(app.trekDevice?.run {
                // A stored name for the device's address wins, "TREK" is the fallback, and the
                // reply is null only when no device exists.
                val devices = DeviceStore(app)
                devices.getDeviceName(address) ?: "TREK"
            })

            "getKey" -> result.success(app.trekDevice?.address)
            "connect" -> {
                app.trekDevice?.connect()
                result.success(null)
            }

            "disconnect" -> {
                app.trekDevice?.run {
                    val connector = LorvevelSdkManager.instance.connector
                    // The flag is cleared before disconnect is called, and the state is set to
                    // disconnected at once without waiting for a callback.
                    connector.pendingDisconnect = false
                    connector.disconnect()
                    setState(BluetoothProfile.STATE_DISCONNECTED)
                }
                result.success(null)
            }

            "startFirmwareUpdate" -> {
                // A local copy pins the file for the background transfer even if
                // finishFirmwareUpdate clears the field meanwhile.
                val firmwareFile = firmwareFile
                // With no file or no device nothing starts, yet Dart still receives null. Progress
                // is reported separately through sendFirmwareUpdateStatus.
                if (firmwareFile != null) app.trekDevice?.run {
                    LorvevelSdkManager.instance.fotaControl.registerOTAStatusListener(otaListener)
                    // Inside run, this@run is the TrekDevice, which supplies the battery threshold
                    // used by startFirmwareTransfer.
                    launch(Dispatchers.IO) { startFirmwareTransfer(firmwareFile, this@run) }
                }
                result.success(null)
            }

            "readFirmwareVersion" -> {
                app.trekDevice?.run { launch(Dispatchers.IO) { readFirmwareVersion(this@run) } }
                result.success(null)
            }

            "readBatteryLevels" -> {
                app.trekDevice?.readBatteryLevels()
                result.success(null)
            }

            "setShouldAlertTwsOff" -> {
                app.showNotTwsError = true
                result.success(null)
            }

            "setStateResponderOnOff" -> {
                val state = call.arguments as? Boolean
                // A missing or non-Boolean argument leaves autoReconnect unchanged.
                if (state != null) app.trekDevice?.autoReconnect = state
                result.success(null)
            }

            "readAdaptiveLevel" -> {
                // The request passes a null callback, and the reply is sent right away, so it
                // never carries the reading.
                app.trekDevice?.also { _ -> LorvevelSdkManager.instance.deviceControl.getEnvironmentDetectionInfo(null) }
                result.success(null)
            }

            "readEnvironmentDetectionOnOff" -> {
                app.trekDevice?.also { _ -> LorvevelSdkManager.instance.deviceControl.getEnvironmentDetectionStatus(null) }
                result.success(null)
            }

            "writeEnvironmentDetectionOnOff" -> {
                // The argument must be a Boolean; null or another type makes this cast throw. For
                // example, true becomes detection 1 and false becomes 0.
                val on = call.arguments as Boolean
                val detection = if (on) 1 else 0
                app.trekDevice?.also { _ -> LorvevelSdkManager.instance.deviceControl.setEnvironmentDetectionStatus(detection, null) }
                result.success(null)
            }

            "readAnc" -> {
                app.trekDevice?.also { _ -> LorvevelSdkManager.instance.deviceControl.getAncSetting(null) }
                result.success(null)
            }

            "writeAnc" -> {
                // Each key must be present with the right type, or the cast throws before any
                // settings are built.
                val filter = call.argument<Int>("filter") as Int
                val ancMode = call.argument<Int>("mode") as Int
                val gain = call.argument<Double>("gain") as Double
                val settings = LorvevelAncSettings().apply {
                    setFilter(filter)
                    setAncMode(ancMode)
                    setGain(gain)
                }
                app.trekDevice?.writeAnc(settings)
                result.success(null)
            }

            "writeEqualizer" -> {
                // Dart typed float lists arrive as FloatArray. All three arrays are passed as
                // lists in the same order.
                val frequencies = call.argument<FloatArray>("frequencies") as FloatArray
                val factors = call.argument<FloatArray>("factors") as FloatArray
                val gains = call.argument<FloatArray>("gains") as FloatArray
                app.trekDevice?.writeEqualizer(
                    frequencies.asList(), factors.asList(), gains.asList()
                )
                result.success(null)
            }

            "sendCustomCommand" -> {
                // The argument must be a byte array, which is passed unchanged to sendCommand.
                val command = call.arguments as ByteArray
                app.trekDevice?.sendCommand(false, command)
                result.success(null)
            }

            "keepAwake" -> {
                activity?.run {
                    val on = call.arguments as? Boolean
                    if (on != null) {
                        // The keep-screen-on bit is tested in the window flags, so a flag is added
                        // or cleared only when the requested state differs.
                        val curState = (window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
                        if (on && !curState) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        else if (!on && curState) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }
                result.success(null)
            }

            "scanEqualizerQR" -> {
                // The arguments are read before the activity check and forwarded as extras. A
                // missing key forwards null.
                val bandCount = call.argument<Int>("bandCount")
                val minimumGains = call.argument<DoubleArray>("minimumGains")
                val maximumGains = call.argument<DoubleArray>("maximumGains")
                if (activity == null) return result.success(null)
                pendingResult?.success(null)
                pendingResult = result
                val intent = Intent(app, EqualizerQRScanNewActivity::class.java).apply {
                    putExtra("bandCount", bandCount)
                    putExtra("minimumGains", minimumGains)
                    putExtra("maximumGains", maximumGains)
                    // The theme is passed as its enum ordinal, an Int.
                    putExtra("flavor", ThemeColor.VOCA.ordinal)
                }
                activity?.startActivityForResult(intent, equalizerRequestCode)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Sends the status value to Dart. Flutter expects channel calls on the platform thread, so
     * callers must be on the main thread.
     */
    fun sendFirmwareUpdateStatus(status: TrekDevice.OtaStatus) {
        channel.invokeMethod("reportFirmwareUpdateStatus", status.value)
    }

    /**
     * Delegating to MainScope makes this plugin's launch calls default to the main thread and lets
     * cancelChildren on detach reach them.
     */
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // With no deferred reply, even this plugin's request codes are left to other listeners.
        val result = pendingResult ?: return false
        if (requestCode != equalizerRequestCode && requestCode != filePickRequestCode) return false
        // The slot is cleared before replying, so each deferred result is answered only once.
        pendingResult = null
        if (requestCode == equalizerRequestCode) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val shareCode = data.getStringExtra("shareCode")
                // A share code takes precedence over raw gains.
                if (shareCode != null) result.success(shareCode)
                else {
                    val gains = data.getByteArrayExtra("gains")
                    // Bytes are signed when widened. For example, byte 0xF6 becomes -10 and 0x05
                    // becomes 5.
                    if (gains != null) result.success(gains.map { it.toInt() }.toIntArray())
                    else result.success(null)
                }
            } else {
                result.success(null)
            }
            return true
        } else if (requestCode == filePickRequestCode) {
            val activity = activity
            val uri = data?.data
            if (resultCode == Activity.RESULT_OK && activity != null && uri != null) {
                // The picked content is copied into the fixed cache file, replacing any earlier
                // picked or downloaded firmware.
                firmwareFile = activity.copyUriToCache(uri, firmwareFileName)
                // An unknown name falls back to an empty string, so a successful pick never
                // replies null, which Dart receives for cancellation.
                val fileName = activity.getFileName(uri) ?: ""
                result.success(fileName)
            } else {
                result.success(null)
            }
            return true
        }

        return false
    }
}
