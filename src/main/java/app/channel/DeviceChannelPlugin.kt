package app.channel

import android.content.Context
import app.devices.DeviceStore
import app.model.A2dpTapSettingsRequest
import app.model.A2dpTapUpdateRequest
import app.model.AmbientModeRequest
import app.model.AmbientSoundRequest
import app.model.DeviceSettingsRequest
import app.model.HearingTestRequest
import app.model.HfpTapSettingsRequest
import app.model.HfpTapUpdateRequest
import app.model.RunInSettingsRequest
import com.google.gson.Gson
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Serves the account server jobs of the Flutter screens on com.dorrotia.controlapp.api (written for
 * the build: App adds it and the helpers of this package name it, but the first commit holds no
 * file of it). Each method takes the request's fields as a map and runs its helper off the main
 * thread; the helper answers on the main thread.
 */
class DeviceChannelPlugin(val app: Context) : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var channel: MethodChannel

    private val scope = MainScope()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.dorrotia.controlapp.api")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    private fun <T> request(call: MethodCall, type: Class<T>): T =
        Gson().fromJson(Gson().toJson(call.arguments), type)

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
            else -> {
                result.notImplemented()
                return
            }
        }
        scope.launch(Dispatchers.IO) { job() }
    }
}
