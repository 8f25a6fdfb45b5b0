/*
 * Bridges a Flutter method channel to the app's audio code: onMethodCall dispatches each named
 * call to Recorder, SoundMeter, TonePlayer, AudioManager, a looping asset MediaPlayer or the
 * run-in service. Every branch answers its result directly, except Bluetooth SCO switching, whose
 * reply is handed to a ScoReceiver. RunInState callbacks push status and config updates back over
 * the same channel, so onAttachedToEngine must set the channel before those callbacks fire. The
 * activity binding is tracked so that startRunIn can ask for the notification permission. The
 * answer to that request arrives through onRequestPermissionsResult, which then starts the
 * service.
 */
package app.channel

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.audio.RunInState
import app.audio.ScoReceiver
import app.recording.PartInfo
import app.file.AppUtils
import com.dorrotia.controlapp.audio.AudioUtil
import com.dorrotia.controlapp.audio.Recorder
import com.dorrotia.controlapp.audio.RunInService
import com.dorrotia.controlapp.audio.SoundMeter
import com.dorrotia.controlapp.audio.TonePlayer
import device.Ear
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import listeners.EqualizerEventDispatcher

class RunInPlugin(
    val context: Context
) : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener, CoroutineScope by MainScope() {

    /**
     * Set in onAttachedToEngine; because it is lateinit, reading it earlier throws, and that
     * includes reads from the runInState callbacks.
     */
    lateinit var channel: MethodChannel
    /**
     * Held only while attached to an activity and null otherwise; when it is null, startRunIn
     * cannot request the notification permission.
     */
    var activity: FragmentActivity? = null

    /**
     * The looping asset player; at most one exists, because playAssetAudio releases the old one
     * before creating another and stopAssetAudio clears it.
     */
    var player: MediaPlayer? = null

    /**
     * Both callbacks forward to Flutter: status changes go out through reportRunInStatus, and each
     * action value is sent unchanged as the argument of reportRunInConfig.
     */
    val runInState = RunInState(context).apply {
        onStatusChanged = ::reportRunInStatus
        onAction = {
            channel.invokeMethod("reportRunInConfig", it, null)
        }
    }

    init {
        // Runs during construction, after runInState is built (property initializers and init
        // blocks run in declaration order) and before any channel call can arrive.
        System.loadLibrary("native-lib")
    }

    /**
     * playAssetAudio indexes this array, so its argument must be 0 or 1.
     */
    val assetFileNames = arrayOf("XRound V1-1 loop test long_minus_3dB.wav", "Surround test.wav")

    /**
     * Sends the fixed initial value 3600, a remaining count derived from progress, and the running
     * flag; for example, progress 600 gives countValue 3000, and after resetRunIn sets progress to
     * 3600 the count is 0.
     */
    fun reportRunInStatus() {
        channel.invokeMethod("reportRunInStatus", hashMapOf(
            "initialValue" to 3600,
            "countValue" to (3600 - runInState.progress),
            "running" to runInState.running
        ), null)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The name must match the one used on the Dart side; calls made on any other channel name
        // never reach onMethodCall.
        channel = MethodChannel(binding.binaryMessenger, "com.dorrotia.controlapp.audio")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Stops further calls from reaching onMethodCall; the channel field keeps its value.
        channel.setMethodCallHandler(null)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        // 1001 is the notification permission request issued by "startRunIn"
        if (requestCode == 1001) {
            // Starts the service whatever grantResults contain, so a denied permission still
            // starts the run-in.
            RunInService.RunInServiceStarter.start(context)
            // True marks this result as consumed; other request codes return false so that other
            // listeners can handle them.
            return true
        }
        return false
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "createRecorder" -> {
                // Arguments must be an int array with at least four values; create must come
                // before initialize.
                val params = call.arguments as IntArray
                Recorder.create(PartInfo())
                Recorder.initialize(params[0], params[1], params[2], params[3])
                result.success(null)
            }
            "destroyRecorder" -> {
                // Teardown runs in the reverse order of createRecorder: deinitialize, then delete.
                Recorder.deinitialize()
                Recorder.delete()
                result.success(null)
            }
            "setRecorderSaving" -> {
                Recorder.setSaving(call.arguments as Boolean)
                result.success(null)
            }
            "startRecorderRecord" -> {
                Recorder.startRecord()
                result.success(null)
            }
            "stopRecorderRecord" -> {
                Recorder.stopRecord(call.arguments as Boolean)
                result.success(null)
            }
            "startRecorderPlay" -> {
                Recorder.startPlay()
                result.success(null)
            }
            "stopRecorderPlay" -> {
                Recorder.stopPlay()
                result.success(null)
            }
            "getRecorderState" -> {
                val state = Recorder.getState()
                // A negative state is reported to Flutter as null; the buffer index and the play
                // and record positions below use the same mapping.
                result.success(if (state >= 0) state else null)
            }
            "getRecorderInfo" -> {
                val info = Recorder.getInfo()
                if (info == null) {
                    result.success(null)
                } else {
                    // Packs a header and the samples into one float array: sample rate, channel
                    // count, buffer size and buffer count at indices 0 to 3, and samples from
                    // index 4 on. With sampleCount 3 the array has 7 slots.
                    val array = FloatArray(info.sampleCount + 4)
                    array[0] = info.sampleRate.toFloat()
                    array[1] = info.channelCount.toFloat()
                    array[2] = info.bufferSize.toFloat()
                    array[3] = info.bufferCount.toFloat()
                    // samples must hold no more than sampleCount entries; otherwise the write past
                    // the end of the array throws.
                    for (i in info.samples.indices) {
                        array[i + 4] = info.samples[i].toFloat()
                    }
                    result.success(array)
                }
            }
            "setRecorderBufferIndex" -> {
                Recorder.setBufferIndex(call.arguments as Int)
                result.success(null)
            }
            "getRecorderBufferIndex" -> {
                val index = Recorder.getBufferIndex()
                result.success(if (index >= 0) index else null)
            }
            "setRecorderPlayPosition" -> {
                // A null or non-int argument becomes -1 instead of throwing.
                Recorder.setPlayPosition(call.arguments as? Int ?: -1)
                result.success(null)
            }
            "getRecorderPlayPosition" -> {
                val pos = Recorder.getPlayPosition()
                result.success(if (pos >= 0) pos else null)
            }
            "setRecorderRecordPosition" -> {
                Recorder.setRecordPosition(call.arguments as Int)
                result.success(null)
            }
            "getRecorderRecordPosition" -> {
                val pos = Recorder.getRecordPosition()
                result.success(if (pos >= 0) pos else null)
            }
            "setBluetoothScoOnOff" -> {
                val isOn = call.arguments as Boolean
                // Wraps result so that ScoReceiver can finish the call with null; in the switching
                // branch, this callback is the only path that answers result.
                val callback = SuccessCallback(result)
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Already in the requested state, so the reply goes out at once and no receiver is
                // registered.
                if (isOn == audioManager.isBluetoothScoOn) {
                    callback()
                } else {
                    // The receiver is registered before SCO is started or stopped, so the
                    // resulting ACTION_SCO_AUDIO_STATE_UPDATED broadcast cannot be missed.
                    context.registerReceiver(
                        ScoReceiver(context, callback, isOn),
                        IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                    )
                    // Turning on routes audio to Bluetooth SCO and off the speaker; turning off
                    // does the reverse and enables the speakerphone. Both paths set MODE_NORMAL
                    // first.
                    if (isOn) {
                        audioManager.mode = AudioManager.MODE_NORMAL
                        audioManager.startBluetoothSco()
                        audioManager.isBluetoothScoOn = true
                        audioManager.isSpeakerphoneOn = false
                    } else {
                        audioManager.mode = AudioManager.MODE_NORMAL
                        audioManager.stopBluetoothSco()
                        audioManager.isBluetoothScoOn = false
                        audioManager.isSpeakerphoneOn = true
                    }
                }
            }
            "setDefaultStreamValues" -> {
                AudioUtil.applyDefaultStreamValues(context)
                result.success(null)
            }
            "createMeter" -> {
                // The meter lifecycle is create, initialize, start; destroyMeter undoes it in
                // reverse order: stop, deinitialize, delete.
                SoundMeter.create()
                SoundMeter.initialize(16000f)
                SoundMeter.start()
                result.success(null)
            }
            "destroyMeter" -> {
                SoundMeter.stop()
                SoundMeter.deinitialize()
                SoundMeter.delete()
                result.success(null)
            }
            "getMeterVolume" -> {
                result.success(SoundMeter.getVolume())
            }
            "createPlayer" -> {
                // Follows the same create, initialize, start order as the meter, and destroyPlayer
                // reverses it.
                TonePlayer.create(EqualizerEventDispatcher(5, this))
                TonePlayer.initialize(16000f)
                TonePlayer.start()
                result.success(null)
            }
            "destroyPlayer" -> {
                TonePlayer.stop()
                TonePlayer.deinitialize()
                TonePlayer.delete()
                result.success(null)
            }
            "setPlayerFrequency" -> {
                // Dart doubles arrive as Double and are narrowed to Float; a non-double argument
                // throws ClassCastException.
                TonePlayer.setFrequency((call.arguments as Double).toFloat())
                result.success(null)
            }
            "setPlayerAmplitude" -> {
                TonePlayer.setAmplitude((call.arguments as Double).toFloat())
                result.success(null)
            }
            "setPlayerEar" -> {
                TonePlayer.setEar(Ear.fromValue(call.arguments as Int))
                result.success(null)
            }
            "getSystemVolume" -> {
                // The safe cast means a missing AudioManager yields null to Flutter instead of an
                // exception; both volume getters read STREAM_MUSIC.
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                if (audioManager != null) {
                    result.success(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
                } else {
                    result.success(null)
                }
            }
            "getSystemMaximumVolume" -> {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                if (audioManager != null) {
                    result.success(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
                } else {
                    result.success(null)
                }
            }
            "setSystemVolume" -> {
                val volume = call.arguments as Int
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                if (audioManager != null) {
                    // Flags 0 set the level without showing the system volume UI; the reply is
                    // null whether or not an AudioManager was found.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
                }
                result.success(null)
            }
            "requestAudioFocus" -> {
                AppUtils.requestAudioFocus(context)
                result.success(null)
            }
            "releaseAudioFocus" -> {
                AppUtils.abandonAudioFocus(context)
                result.success(null)
            }
            "playAssetAudio" -> {
                // A null or non-int argument plays the first asset.
                val index = call.arguments as? Int ?: 0
                val path = assetFileNames[index]
                // Releases any earlier player first, so only one MediaPlayer is held at a time.
                player?.release()
                player = null
                val mp = MediaPlayer()
                val afd = context.assets.openFd(path)
                mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                // The descriptor may be closed once setDataSource has returned.
                afd.close()
                // prepare is synchronous, so the file is ready before start; playback then loops
                // until it is paused or stopped.
                mp.prepare()
                mp.setVolume(1f, 1f)
                mp.isLooping = true
                mp.start()
                player = mp
                result.success(null)
            }
            "pauseAssetAudio" -> {
                // Pause here and resume below do nothing when no player exists, which includes the
                // time after stopAssetAudio.
                player?.pause()
                result.success(null)
            }
            "resumeAssetAudio" -> {
                player?.start()
                result.success(null)
            }
            "stopAssetAudio" -> {
                // Stops and releases the player, then drops the reference so that a later resume
                // does nothing.
                player?.let {
                    it.stop()
                    it.release()
                }
                player = null
                result.success(null)
            }
            "readRunInStatus" -> {
                reportRunInStatus()
                result.success(null)
            }
            "startRunIn" -> {
                // From API 33 on, posting notifications needs a runtime permission; on lower
                // levels the service starts directly.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        RunInService.RunInServiceStarter.start(context)
                    } else {
                        // Without an attached activity, no request is made and the service does
                        // not start. When a request is made, the service starts later from
                        // onRequestPermissionsResult with code 1001.
                        activity?.let {
                            ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
                        }
                    }
                } else {
                    RunInService.RunInServiceStarter.start(context)
                }
                // Replies before the service has started or the permission has been answered.
                result.success(null)
            }
            "pauseRunIn" -> {
                // Only stops RunInService; unlike resetRunIn, this branch does not touch the
                // stored progress.
                context.stopService(Intent(context, RunInService::class.java))
                result.success(null)
            }
            "resetRunIn" -> {
                // Sets progress to 3600 and saves the same value under run_in_progress in the data
                // preferences, so the count reported afterwards is 3600 - 3600 = 0.
                runInState.progress = 3600
                runInState.context.getSharedPreferences("data", Context.MODE_PRIVATE).edit().apply {
                    putInt("run_in_progress", 3600)
                    apply()
                }
                // Clears the pending tick, then notifies Flutter twice: once with a status report
                // and once with a reportRunInConfig call carrying reset.
                runInState.pendingTick = null
                runInState.onStatusChanged?.invoke()
                runInState.onAction?.invoke("reset")
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The cast throws if the host activity is not a FragmentActivity.
        activity = binding.activity as FragmentActivity
        // Registering here routes permission answers to onRequestPermissionsResult; reattachment
        // registers again on the new binding.
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Cleared so that startRunIn does not request permissions on an activity that is being
        // recreated.
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity as FragmentActivity
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
