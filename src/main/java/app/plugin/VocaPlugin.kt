/*
 * Connects a Flutter method channel to the headset held by the App as vocaDevice and to the
 * LorvevelSdkManager singleton controls. onMethodCall dispatches on the method name; most calls
 * forward a request and answer null at once, while device replies travel back to Dart through
 * channel.invokeMethod helpers such as reportSealingStatus. The file picker and the equalizer QR
 * scan start an activity and park their Result in pendingResult until onActivityResult answers it.
 * Firmware update shares firmwareFile: a picked file is copied into it, startFirmwareUpdate reads
 * it, and finishFirmwareUpdate deletes it. onAttachedToEngine must run before any report method,
 * because channel is lateinit.
 */
package app.plugin

import android.app.Activity
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.view.WindowManager
import com.lorvevel.sdk.api.message.LorvevelAncSettings
import com.dorrotia.controlapp.App
import com.dorrotia.controlapp.equalizersharing.EqualizerQRScanNewActivity
import app.device.control.LorvevelSdkManager
import app.devices.DeviceStore
import app.file.copyUriToCache
import app.file.getFileName
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import ui.dialogs.ThemeColor

/**
 * Coroutines started with launch run on the main-thread scope this class delegates to;
 * onDetachedFromEngine cancels only that scope's children, so the scope stays usable if the engine
 * attaches again.
 */
class VocaPlugin(private val app: App) : FlutterPlugin,
    MethodCallHandler,
    ActivityAware,
    ActivityResultListener,
    CoroutineScope by MainScope() {

    /**
     * The two request codes differ so onActivityResult can tell whether the QR scanner or the file
     * picker returned.
     */
    private val equalizerRequestCode = 0x2711
    private val fileRequestCode = 0x2712
    /**
     * Passed to copyUriToCache as the cache file name for a picked firmware image.
     */
    val firmwareFileName = "voca-firmware.bin"

    /**
     * Holds the firmware image between selection and update; finishFirmwareUpdate deletes it and
     * resets it to null.
     */
    var firmwareFile: File? = null

    /**
     * Assigned in onAttachedToEngine; calling a report method before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var channel: MethodChannel
    // Result of a method call that waits for an activity result.
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Null while no activity is attached; the picker, download, scanner and keepAwake branches
     * then answer early or do nothing.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.dorrotia.controlapp.voca")
        channel.setMethodCallHandler(this)
    }

    /**
     * Sends the phase's value to Dart; the null callback means no reply is awaited.
     */
    fun reportFirmwareUpdateStatus(status: VocaDevice.OtaPhase) {
        channel.invokeMethod(
            "reportFirmwareUpdateStatus",
            status.value,
            null
        )
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Registering here is what routes picker and scanner results into onActivityResult.
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Coroutines started with device.launch run in the device's scope, not this plugin's, so
        // this does not cancel them.
        coroutineContext.cancelChildren()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any method that is not a String is answered with notImplemented.
        val method = call.method as? String ?: return result.notImplemented()
        val args = call.arguments
        // Here the context is the App; the downloadFirmwareFile and keepAwake branches shadow it
        // with the Activity.
        val context = app
        when (method) {
            "sendCustomCommand" -> {
                // A hard cast: any other argument type throws ClassCastException instead of
                // answering.
                val bytes = args as ByteArray
                // With no device the bytes are dropped, yet the call still succeeds with null.
                context.vocaDevice?.sendCommand(bytes)
                result.success(null)
            }

            "finishFirmwareUpdate" -> {
                // Unregisters the OTA listener that startFirmwareUpdate registered on the same
                // device.
                context.vocaDevice?.let {
                    LorvevelSdkManager.instance.fotaControl.unregisterOTAStatusListener(it.otaListener)
                }
                // The cached image is deleted and forgotten, so a later startFirmwareUpdate finds
                // no file and starts nothing.
                firmwareFile
                    ?.also { if (it.exists()) it.delete() }
                firmwareFile = null
                result.success(null)
            }

            "downloadFirmwareFile" -> {
                // Answers false when no activity is attached.
                val context =
                    activity ?: return result.success(false)
                val url = args as? String
                if (url != null) {
                    // The download runs on the IO dispatcher in this plugin's scope, so detaching
                    // the engine cancels it. The result goes to FirmwareFileDownloader, and this
                    // branch does not answer it.
                    launch(
                        Dispatchers.IO
                    ) { FirmwareFileDownloader(
                            this,
                            this@VocaPlugin,
                            context,
                            url,
                            result
                        ).download() }
                } else {
                    result.success(false)
                }
            }

            "startFirmwareUpdate" -> {
                // The file is captured once, so setting firmwareFile to null later does not affect
                // an update that has already started.
                val file = firmwareFile
                if (file != null) {
                    context.vocaDevice?.let { device ->
                        LorvevelSdkManager.instance.fotaControl.registerOTAStatusListener(device.otaListener)
                        // The listener is registered before the launch, so status from the start
                        // of the update reaches device.otaListener.
                        device.launch(
                            Dispatchers.IO
                        ) { FirmwareUpdateStarter(
                                device,
                                file
                            ).start() }
                    }
                }
                // Answered with null whether or not an update started; with no file or no device
                // nothing happens.
                result.success(null)
            }

            "readFirmwareVersion" -> {
                // The read runs on the device's IO scope, and the call answers null without
                // waiting for it.
                context.vocaDevice?.also {
                    it.launch(
                        Dispatchers.IO
                    ) { FirmwareVersionReader(this, it).read() }
                }
                result.success(null)
            }

            "selectFirmwareFile" -> {
                // Answered with null at once when no activity is attached; otherwise
                // onActivityResult answers it once the picker returns.
                if (activity == null) return result.success(null)
                // A call still waiting from an earlier launch is answered with null before it is
                // replaced, so it is not left hanging.
                pendingResult?.success(null)
                pendingResult = result
                Intent("android.intent.action.GET_CONTENT").also { intent ->
                    intent.setType("*/*")
                    activity?.startActivityForResult(intent, fileRequestCode)
                }
            }

            "readBatteryLevels" -> {
                context.vocaDevice?.requestBatteryLevels()
                result.success(null)
            }

            "keepAwake" -> {
                // Arguments that are not Boolean are ignored. The flag changes only when it
                // differs from the request: true with the flag clear adds it, and false with the
                // flag set clears it.
                activity?.also { context ->
                    (args as? Boolean)?.also { keepAwake ->
                        val isAwake = (context.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
                        if (keepAwake && !isAwake)
                            context.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        else if (!keepAwake && isAwake)
                            context.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }
                result.success(null)
            }

            "readAdaptiveLevel" -> {
                // The SDK call gets a null callback, so no value comes back through this call.
                if (context.vocaDevice != null) {
                    LorvevelSdkManager.instance.deviceControl.getEnvironmentDetectionInfo(null)
                }
                result.success(null)
            }

            "disconnect" -> {
                context.vocaDevice?.also {
                    LorvevelSdkManager.instance.connector.apply {
                        pendingDisconnect = false
                        disconnect()
                    }
                    // The device is marked disconnected at once, without waiting for a connection
                    // callback.
                    it.setState(BluetoothProfile.STATE_DISCONNECTED)
                }
                result.success(null)
            }

            "writeEnvironmentDetectionOnOff" -> {
                // true becomes 1 and false becomes 0; any argument that is not a Boolean throws.
                val zero: Int = if (args as Boolean) 1 else 0
                if (context.vocaDevice != null) {
                    LorvevelSdkManager.instance.deviceControl.setEnvironmentDetectionStatus(zero, null)
                }
                result.success(null)
            }

            "readEnvironmentDetectionOnOff" -> {
                if (context.vocaDevice != null) {
                    LorvevelSdkManager.instance.deviceControl.getEnvironmentDetectionStatus(null)
                }
                result.success(null)
            }

            "readAnc" -> {
                if (context.vocaDevice != null) {
                    LorvevelSdkManager.instance.deviceControl.getAncSetting(null)
                }
                result.success(null)
            }

            "writeAnc" -> {
                // All three map entries must arrive with exactly these types; a gain sent from
                // Dart as an int fails the Double cast.
                val filter = call.argument<Any>("filter") as Int
                val mode = call.argument<Any>("mode") as Int
                val gain = call.argument<Any>("gain") as Double
                val settings = LorvevelAncSettings()
                settings.setFilter(filter)
                settings.setAncMode(mode)
                settings.setGain(gain)
                context.vocaDevice?.writeAnc(settings)
                result.success(null)
            }

            "readSealingStatus" -> {
                if (context.vocaDevice != null) {
                    LorvevelSdkManager.instance.deviceControl.getSealingStatus(null)
                }
                result.success(null)
            }

            "writeEqualizer" -> {
                // Each entry must arrive as a FloatArray, as Flutter delivers a Float32List.
                val frequencies = call.argument<Any>("frequencies") as FloatArray
                val factors = call.argument<Any>("factors") as FloatArray
                val gains = call.argument<Any>("gains") as FloatArray
                context.vocaDevice?.writeEqualizer(frequencies.asList(), factors.asList(), gains.asList())
                result.success(null)
            }

            "getModel" -> {
                // null when no device is connected.
                result.success(context.vocaDevice?.model?.value)
            }

            "getDisplayName" -> {
                // A name stored for the device address wins over the model's display name; with no
                // device the answer is null.
                context.vocaDevice?.also {
                    val deviceStore: DeviceStore = DeviceStore(it.app)
                    result.success(
                        deviceStore.getDeviceName(it.address)
                            ?: it.model.getDisplayName()
                    )
                } ?: result.success(null)
            }

            "getKey" -> {
                // The device address serves as the key; null without a device.
                result.success(context.vocaDevice?.address)
            }

            "setStateResponderOnOff" -> {
                (args as? Boolean)?.also { enable ->
                    context.vocaDevice?.shouldReconnect = enable
                }
                // Non-Boolean arguments leave shouldReconnect unchanged, but the call still
                // succeeds.
                result.success(null)
            }

            "connect" -> {
                context.vocaDevice?.connect()
                result.success(null)
            }

            "scanEqualizerQR" -> {
                // The arguments are read before the activity check and may be null; they go into
                // the intent unchanged.
                val bandCount = call.argument<Int>("bandCount")
                val minimumGains = call.argument<DoubleArray>("minimumGains")
                val maximumGains = call.argument<DoubleArray>("maximumGains")
                if (activity == null) return result.success(null)
                pendingResult?.success(null)
                pendingResult = result
                // The intent is built with the App context but started from the attached activity.
                val intent = Intent(context, EqualizerQRScanNewActivity::class.java)
                intent.putExtra("bandCount", bandCount)
                intent.putExtra("minimumGains", minimumGains)
                intent.putExtra("maximumGains", maximumGains)
                // Passes the VOCA entry's ordinal, not its name.
                intent.putExtra("flavor", ThemeColor.VOCA.ordinal)
                activity?.startActivityForResult(intent, equalizerRequestCode)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Clears the waiting call before answering it, so each waiting call is answered at most once.
     * Returns false when no call is waiting or the request code is not this plugin's, leaving the
     * result to other listeners; a waiting call then stays pending.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        val result = pendingResult ?: return false
        pendingResult = null
        when {
            requestCode == equalizerRequestCode -> {
                // A share code takes precedence; only without one are the gains returned.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    val shareCode = intent.getStringExtra("shareCode")
                    if (shareCode != null) {
                        result.success(shareCode)
                    } else {
                        val gains = intent.getByteArrayExtra("gains")
                        // Each byte becomes a signed int, so byte 0xFF arrives as -1.
                        result.success(gains?.map { it.toInt() }?.toIntArray())
                    }
                }
                else result.success(null)
            }

            requestCode == fileRequestCode -> {
                val activity = activity
                val uri = intent?.data
                if (resultCode == Activity.RESULT_OK && activity != null && uri != null) {
                    // The content at the URI is copied into the cache and kept as firmwareFile;
                    // Dart gets the display name, or an empty string when no name is found.
                    firmwareFile = activity.copyUriToCache(uri, firmwareFileName)
                    result.success(activity.getFileName(uri) ?: "")
                }
                else result.success(null)
            }

            else -> {
                // pendingResult was cleared at the top, so it is restored here for the listener
                // that owns this request code.
                pendingResult = result
                return false
            }
        }
        return true
    }

    /**
     * Sends the outcome and each side's readiness to Dart as one map, without awaiting a reply.
     */
    fun reportSealingStatus(success: Boolean, left: Boolean, right: Boolean) {
        channel.invokeMethod(
            "reportSealingStatus",
            hashMapOf(
                Pair("success", success),
                Pair("leftReady", left),
                Pair("rightReady", right)
            ),
            null
        )
    }

    /**
     * A configuration change brings a new activity, so the reference is replaced and the listener
     * is added to the new binding.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

}
