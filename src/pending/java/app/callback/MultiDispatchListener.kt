package app.callback

import android.app.ProgressDialog
import android.content.Context
import android.media.Image
import android.os.SystemClock
import android.widget.TextView
import dialog.BaseDialog
import camera.CameraRuntime
import camera.FrameProxy
import com.dorrotia.controlapp.DevicePrimaryActivity
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.equalizersharing.EqualizerQRScanNewActivity
import com.dorrotia.controlapp.forge.ForgeEqualizerActivity
import concurrency.CoroutineLauncher
import concurrency.DispatcherProvider
import device.ConnectionState
import device.QtilDevice
import ui.dialogs.DeleteAccountRequestCoroutine
import ui.dialogs.DeleteAccountRunner
import dialogs.TextInputDialog
import event.bus.EventAction
import futures.FutureCompletion
import listeners.CameraCloseAction
import messages.CommandRequest
import app.model.DeleteAccountRequest
import observers.AncStateListener
import observers.CommandListener
import observers.ConnectionListener
import observers.ErrorListener
import observers.InfoListener
import observers.PropertyListener
import observers.TimeoutListener
import protocol.ButtonAction
import protocol.QtilInfo
import protocol.QtilProperty
import render.GlConfig
import render.GlProcessor
import runnables.InitTask
import scanner.QrScanner
import upgrade.PendingAction
import app.file.AppUtils
import vision.VisionImage
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

/**
 * Shared callback whose behaviour is selected by [kind]; [target] and [arg] are the values captured for that behaviour.
 */
class MultiDispatchListener(private val target: Any?, private val kind: Int, private val arg: Any?) : FutureCompletion.Starter, PendingAction.Listener, EventAction, BaseDialog.BandTask, androidx.camera.core.e_2.a_2, BaseDialog.DialogTextResultListener {

    /**
     * p1 is the listener being notified, and kind picks its callback. Any kind not listed,
     * including 0 to 5, treats p1 as a CommandListener. A mismatch between kind and listener type
     * throws ClassCastException.
     */
    override fun accept(p1: Any?) {
        when (kind) {
            6 -> (p1 as AncStateListener).onAncReset()
            7 -> (p1 as ConnectionListener).onConnectionStateChanged(target as QtilDevice, arg as ConnectionState)
            8 -> (p1 as PropertyListener).onPropertyChanged(target as QtilProperty, arg as ButtonAction)
            9 -> (p1 as InfoListener).onInfoChanged(target as QtilInfo, arg as ButtonAction)
            10 -> (p1 as ErrorListener).onError()
            11 -> (p1 as TimeoutListener).onTimeout()
            else -> (p1 as CommandListener).onCommand(target as CommandRequest)
        }
    }

    /**
     * target must be a DeleteAccountRunner and arg the account email. The progress dialog is shown
     * before the coroutine launches and is handed to it.
     */
    override fun confirmDelete(confirmedText: String) {
        val deleteAccountRunner = target as DeleteAccountRunner
        val email = arg as String
        val progressDialog: ProgressDialog = AppUtils.showProgress(deleteAccountRunner.context, R.string.deleting)
        val deleteAccountRequest = DeleteAccountRequest(email, confirmedText)
        CoroutineLauncher.launch(deleteAccountRunner, DispatcherProvider.background, DeleteAccountRequestCoroutine(deleteAccountRunner, deleteAccountRequest, progressDialog, null), 2)
    }

    /**
     * Kinds 14 and 16 apply captured gains. Every other kind treats target as a TextInputDialog.
     */
    override fun runDeferred() {
        when (kind) {
            14 -> {
                val activity = target as DevicePrimaryActivity
                val bytes = arg as ByteArray
                activity.applyGains(-2, bytes)
            }
            16 -> {
                val receiver = target as ForgeEqualizerActivity
                val gains = arg as IntArray
                receiver.applyPresetGains(gains, -2)
            }
            else -> {
                val dialog = target as TextInputDialog
                val view = arg as TextView
                // Nothing happens when the dialog has no result listener set.
                dialog.textResultListener?.confirmDelete(view.getText().toString())
            }
        }
    }

    /**
     * Each branch hands p1 to code that can complete it later and returns a label for the task.
     * Kinds other than 0, 1 and 2 start GL renderer initialisation.
     */
    override fun describeTask(p1: FutureCompletion.Handle): String {
        when (kind) {
            0 -> {
                val stillCaptureTask = target as CapturePipeline.StillCaptureTask
                val configBuilder = arg as androidx.camera.core.impl.f0_2.a_2
                configBuilder.b(ByteConverter(p1))
                return "submitStillCapture"
            }
            1 -> {
                val runtime = target as CameraRuntime
                val context = arg as Context
                val executor: Executor = runtime.executor
                // Taken here, at submission time, rather than when the executor runs the task.
                val elapsedRealtime = SystemClock.elapsedRealtime()
                executor.execute(InitTask(runtime, context, executor, p1, elapsedRealtime, 1))
                return "CameraX initInternal"
            }
            2 -> {
                val surfaceRequest = target as androidx.camera.core.p_2
                val atomicReference = arg as AtomicReference<Any?>
                atomicReference.set(p1)
                // The hash code keeps the labels of separate surface requests distinct.
                return "SurfaceRequest-surface-recreation(" + surfaceRequest.hashCode() + ")"
            }
            else -> {
                val processor = target as GlProcessor
                val config = arg as GlConfig
                val task = BoxTopReader(2, processor, config, p1)
                processor.glExecutor.execute(task)
                return "Init GlRenderer"
            }
        }
    }

    /**
     * target is the scanning activity and arg the scanner. The frame's rotation is carried into
     * the vision image.
     */
    override fun f(p1: FrameProxy) {
        val eqrs = target as EqualizerQRScanNewActivity
        val barcodeScanner = arg as QrScanner
        val image: Image? = p1.getImage()
        // A frame without an image is not scanned.
        if (image != null) {
            eqrs.scanImage(barcodeScanner, VisionImage.fromMediaImage(image, p1.imageInfo.getRotationDegrees()), null, CameraCloseAction(p1))
        }
    }
}
