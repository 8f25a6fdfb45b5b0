package app.channel

import android.app.Activity
import android.content.Context
import app.devices.DeviceStore
import app.model.A2dpTapSettingsRequest
import app.model.A2dpTapUpdateRequest
import app.model.DeleteAccountRequest
import app.model.DeviceIdRequest
import app.model.DeviceVersionRequest
import app.model.EqShareRequest
import app.model.AmbientModeRequest
import app.model.AmbientSoundRequest
import app.model.DeviceSettingsRequest
import app.model.HearingTestRequest
import app.model.HfpTapSettingsRequest
import app.model.HfpTapUpdateRequest
import app.model.RunInSettingsRequest
import app.model2.DeviceSettings
import com.google.gson.Gson
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Serves the account server jobs of the Flutter screens on com.dorrotia.controlapp.api (written for
 * the build: App adds it and the helpers of this package name it, but the first commit holds no
 * file of it). Each method takes the request's fields as a map and runs its helper off the main
 * thread; the helper answers on the main thread. The firmware record methods take the device's
 * key from the request's macAddress; the record itself goes to Dart as "reportFirmwareRecord".
 */
class DeviceChannelPlugin(val app: Context) : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    private lateinit var channel: MethodChannel

    private val scope = MainScope()

    /** The attached activity; deleteAccount words its error text only while there is one. */
    var activity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.dorrotia.controlapp.api")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    private fun <T> request(call: MethodCall, type: Class<T>): T =
        Gson().fromJson(Gson().toJson(call.arguments), type)

    /** Sends a device's firmware record (versions, notes, image URLs, next check) to Dart. */
    fun reportFirmwareRecord(info: DeviceSettings.FirmwareInfo) {
        channel.invokeMethod("reportFirmwareRecord", Gson().fromJson(Gson().toJson(info), Map::class.java), null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val job: () -> Unit = when (call.method) {
            "saveAero2ButtonA2dp" -> SaveAero2ButtonA2dpJob(scope, this, request(call, A2dpTapSettingsRequest::class.java), result)::run
            "saveAero2ButtonHfp" -> SaveAero2ButtonHfpJob(scope, this, request(call, HfpTapSettingsRequest::class.java), result)::run
            "saveAero2SoundEffect" -> SaveAero2SoundEffectJob(scope, this, request(call, AmbientSoundRequest::class.java), result)::run
            "saveVocaButtonA2dp" -> SaveVocaButtonA2dpJob(scope, this, request(call, A2dpTapUpdateRequest::class.java), result)::run
            "saveVocaButtonHfp" -> SaveVocaButtonHfpJob(scope, this, request(call, HfpTapUpdateRequest::class.java), result)::run
            "saveVocaSoundEffect" -> SaveVocaSoundEffectJob(scope, this, request(call, AmbientModeRequest::class.java), result)::run
            "sendRennorio" -> { -> sendRennorio(scope, this, request(call, HearingTestRequest::class.java), result) }
            "uploadRunInConfig" -> { -> uploadRunInConfig(scope, this, request(call, RunInSettingsRequest::class.java), result) }
            "uploadSoundConfig" -> { -> uploadSoundConfig(scope, DeviceStore(app), request(call, DeviceSettingsRequest::class.java), result) }
            "deleteAccount" -> DeleteAccountCoroutine(scope, this, request(call, DeleteAccountRequest::class.java), result)::run
            "getEqualizer" -> GetEqualizerCoroutine(scope, DeviceStore(app), request(call, EqShareRequest::class.java), result, this)::run
            "getEqualizerShareCode" -> GetEqualizerShareCodeCoroutine(scope, DeviceStore(app), request(call, DeviceIdRequest::class.java), this, result)::run
            "readFirmwareRecord" -> {
                // The record is only reported; the call is answered at once.
                val key = call.argument<String>("macAddress")!!
                val store = DeviceStore(app)
                result.success(null)
                ReadFirmwareRecordCoroutine(scope, store, request(call, DeviceVersionRequest::class.java), store.getDeviceState(key), key, this)::run
            }
            "retrieveFirmwareRecord" -> RetrieveFirmwareRecordCoroutine(scope, DeviceStore(app), request(call, DeviceVersionRequest::class.java), call.argument<String>("macAddress")!!, this, result)::run
            else -> {
                result.notImplemented()
                return
            }
        }
        scope.launch(Dispatchers.IO) { job() }
    }
}
