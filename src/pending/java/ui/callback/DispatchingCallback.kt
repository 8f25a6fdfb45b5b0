package ui.callback

import android.view.Surface
import android.widget.TextView
import androidx.camera.core.impl.f0_2
import app.forge.CameraCloseAction
import app.function.ListenerAction
import app.image.ScanUtils
import app.scan.Scanner
import dialog.BaseDialog
import callbacks.CompleterCallback
import camera.CameraInstance
import camera.CameraLog
import camera.FutureAction
import camera.ImageFrame
import com.dorrotia.controlapp.DevicePrimaryActivity
import com.dorrotia.controlapp.app.DeviceInfo
import com.dorrotia.controlapp.app.DeviceState
import com.dorrotia.controlapp.device.DeviceFeature
import com.dorrotia.controlapp.device.DevicePair
import com.dorrotia.controlapp.forge.ForgeEqualizerActivity
import com.dorrotia.controlapp.forge.ForgeEqualizerQRScanActivity
import completer.FutureAdapter
import executors.ExecutorProvider
import future.ChainedFuture
import future.FutureUtils
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference
import listeners.DeviceListener
import listeners.DeviceOnlyListener
import listeners.FeatureListener
import listeners.FinishListener
import listeners.PairListener
import listeners.PlainListener
import listeners.ValueListener
import quirks.DeviceQuirkRegistry
import quirks.ImageCaptureQuirk
import support.Failures
import ui.dialogs.SelectCustomPresetDialog

/**
 * Callback whose behaviour is selected by [kind]; [target] and [argument] are the values it works on.
 */
internal class DispatchingCallback(
    private val target: Any?,
    private val kind: Int,
    private val argument: Any?
) : FutureAdapter.Resolver,
    ListenerAction,
    BaseDialog.BandTask,
    androidx.camera.core.e_2.a_2,
    BaseDialog.DialogTextResultListener {

    /**
     * Only non-empty text updates the view and is forwarded to the task. An empty string leaves
     * both untouched.
     */
    override fun showText(text: String) {
        val textView = target as TextView
        val task = argument as BaseDialog.BandTask
        if (text.isNotEmpty()) {
            textView.text = text
            task.dispatchToView()
        }
    }

    /**
     * Kinds 7 to 12 pick the listener type. Any other kind treats the listener as a
     * FinishListener. A listener of the wrong type fails its cast with ClassCastException.
     */
    override fun accept(listener: Any?) {
        when (kind) {
            7 -> (listener as DeviceListener).onDeviceStateChanged(target as DeviceInfo, argument as DeviceState)
            8 -> (listener as DeviceOnlyListener).onDeviceEvent()
            9 -> (listener as PairListener).onPairData(target as DevicePair, argument)
            10 -> (listener as PlainListener).onChanged()
            11 -> (listener as FeatureListener).onFeatureData(target as DeviceFeature, argument as ByteArray)
            12 -> (listener as ValueListener).onValue(target)
            else -> (listener as FinishListener).onFinish()
        }
    }

    /**
     * The returned string is only a label for the completer. Each branch completes the completer
     * later through the callbacks it registers.
     */
    override fun attachCompleter(completer: FutureAdapter.Completer): String = when (kind) {
        1 -> {
            val imageCapture = target as androidx.camera.core.h_2
            val config = argument as androidx.camera.core.h_2.f_2
            val v = imageCapture.v
            v.f(CompleterCallback(0, completer), ExecutorProvider.mainThreadExecutor())
            imageCapture.K()
            CameraLog.log("ImageCapture", "issueTakePicture")
            val builder = f0_2.a_2()
            val captureConfig = imageCapture.t
            builder.c = captureConfig.c
            builder.c(captureConfig.b)
            builder.a(Collections.unmodifiableList(imageCapture.u_3.f))
            builder.a.add(imageCapture.x_3)
            if (imageCapture.f() == 256) {
                // Option i is only set when the quirk is absent
                if (DeviceQuirkRegistry.get(ImageCaptureQuirk::class.java) == null) {
                    builder.b.N(f0_2.i, 0)
                }
                builder.b.N(f0_2.j, 0)
            }
            builder.b(imageCapture.w)
            // Exactly one capture config is submitted, built from the builder above.
            val future = imageCapture.L(Arrays.asList(builder.d()))
            val callback = androidx.camera.core.i_2(imageCapture, completer)
            // The result callback runs on the main thread.
            future.addListener(FutureUtils.CallbackRunner(future, callback), ExecutorProvider.mainThreadExecutor())
            val action = FutureAction(future, 0)
            val directExecutor = ExecutorProvider.directExecutor()
            val completerFuture = completer.future
            // With no future on the completer, the FutureAction is never attached.
            if (completerFuture != null) {
                completerFuture.addListener(action, directExecutor)
            }
            "takePictureInternal"
        }
        // The completer is stored so the holder of the reference can complete it later. For
        // example, prefix "x" gives "x-status".
        2 -> {
            @Suppress("UNCHECKED_CAST")
            val reference = target as AtomicReference<Any?>
            val prefix = argument as String
            reference.set(completer)
            "$prefix-status"
        }
        3 -> {
            // If raise returns normally, a NullPointerException follows, so this branch never
            // yields a label.
            Failures.raise(target)
            throw NullPointerException()
        }
        4 -> {
            val provider = target as androidx.camera.lifecycle.d_2
            val camera = argument as CameraInstance
            // The chain is built and its listener attached while holding the lock on provider.a.
            synchronized(provider.a) {
                val future = ChainedFuture.of(provider.c_4)
                    .transform(androidx.camera.lifecycle.b_2(0, camera), ExecutorProvider.directExecutor())
                val callback = androidx.camera.lifecycle.c(camera, completer)
                future.addListener(FutureUtils.CallbackRunner(future, callback), ExecutorProvider.directExecutor())
                "ProcessCameraProvider-initializeCameraX"
            }
        }
        else -> {
            val textureView = target as androidx.camera.view.e_2
            val surface = argument as Surface
            CameraLog.log("TextureViewImpl", "Surface set on Preview.")
            // The completer is wrapped and passed along with the surface, so its completion
            // follows the surface request.
            textureView.h.a(surface, ExecutorProvider.directExecutor(), androidx.activity.j_2(4, completer))
            "provideSurface[request=" + textureView.h + " surface=" + surface + "]"
        }
    }

    override fun f(frame: ImageFrame) {
        val activity = target as ForgeEqualizerQRScanActivity
        val scanner = argument as Scanner
        // Frames without a media image are not scanned, and no CameraCloseAction is created for
        // them.
        val mediaImage = frame.mediaImage()
        if (mediaImage != null) {
            activity.scanImage(scanner, ScanUtils.fromImage(mediaImage, frame.info.rotationDegrees()), null, CameraCloseAction(frame))
        }
    }

    override fun dispatchToView() {
        when (kind) {
            // Kinds 14 and 15 pass -1 along with the array. Any other kind is treated as the
            // custom preset dialog case.
            14 -> (target as DevicePrimaryActivity).sendData(-1, argument as ByteArray)
            15 -> (target as ForgeEqualizerActivity).applyPresetGains(argument as IntArray, -1)
            else -> {
                val dialog = target as SelectCustomPresetDialog
                val view = argument as TextView
                val listener = dialog.textResultListener
                // Without a result listener, the dialog text is dropped.
                if (listener != null) {
                    listener.showText(view.text.toString())
                }
            }
        }
    }
}
