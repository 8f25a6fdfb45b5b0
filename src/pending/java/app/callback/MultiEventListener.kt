package app.callback

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputContentInfo
import arch.Mapper
import dialog.BaseDialog
import app.cache.BinaryFormat
import bluetooth2.BluetoothController
import bytes.ByteArrays
import camera.CameraControls
import camera.CameraRuntime
import capture.CaptureFutureHolder
import com.dorrotia.controlapp.DevicePrimaryActivity
import compat.CompatCallback
import concurrent.PendingResult
import content.ContentPayload
import content.ViewContent
import control.RequestOptionsControl
import event.bus.EventAction
import executors.ExecutorProvider
import futures.FutureCompletion
import input.ContentCommitListener
import input.InputContentWrapper
import manager.ServiceManager
import messages.DemoSupport
import messages.FeatureState
import messages.GainValue
import messages.ToggleConfiguration
import observers.AncStateListener
import observers.CompletionListener
import observers.FeatureListener
import observers.ProgressListener
import observers.ReadyListener
import observers.StatusListener
import options.CaptureOptions
import app.rennorio.internal.AeroTwsPresenter
import protocol.ButtonConfig
import startup.ContextInitializer
import status.DeviceStatus
import tailor.TailorConfig
import tasks.TaskQueue
import app.file.AppUtils
import java.util.ArrayList
import java.util.Collections

/**
 * Shared callback whose behaviour is selected by [kind]; [target] is the value captured for that behaviour.
 */
class MultiEventListener(private val kind: Int, private val target: Any?) : FutureCompletion.Starter, androidx.lifecycle.r_2, Mapper, ContentCommitListener, CompatCallback, ServiceManager.Callback, TaskQueue.Listener, EventAction, AppUtils.ErrorCodeProvider, BluetoothController.Host, BaseDialog.BandTask, androidx.activity.result.b_2 {

    override fun accept(p1: Any?) {
        when (kind) {
            14 -> (target as TailorConfig).onEvent(p1 as TaskQueue.Event)
            15 -> (p1 as AncStateListener).onAncStateChanged()
            16 -> (p1 as AncStateListener).onAncStateChanged()
            17 -> (p1 as FeatureListener).onFeatureUpdated(ButtonConfig.TOGGLE_CONFIGURATION, target as ToggleConfiguration)
            18 -> (p1 as FeatureListener).onFeatureUpdated(ButtonConfig.AC_FEATURE_STATE, target as FeatureState)
            19 -> (p1 as FeatureListener).onFeatureUpdated(ButtonConfig.GAIN, target as GainValue)
            20 -> (p1 as FeatureListener).onFeatureUpdated(ButtonConfig.DEMO_SUPPORT, target as DemoSupport)
            21 -> (p1 as ProgressListener).onProgress()
            22 -> (p1 as CompletionListener).onComplete()
            23 -> (p1 as StatusListener).onStatus(target as DeviceStatus)
            else -> (p1 as ReadyListener).onReady()
        }
    }

    /**
     * Kind 4 starts the processor capture session. Any other kind publishes the camera provider.
     */
    override fun apply(p1: Any?): Any? {
        when (kind) {
            4 -> {
                val session = target as ProcessorSession
                val sessionHandle = session.captureSession
                // Only an initialized session may start; checkState is given this condition.
                val initialized = session.state == ProcessorSession.State.SESSION_INITIALIZED
                BinaryFormat.checkState("Invalid state state:" + session.state, initialized)
                val surfaces = session.sessionConfig.getSurfaces()
                val arrayList = ArrayList<androidx.camera.core.impl.l1_2>()
                for (surface in surfaces) {
                    // Every configured surface must be a processor surface before the request
                    // processor is built from them.
                    BinaryFormat.checkState("Surface must be SessionProcessorSurface", surface is androidx.camera.core.impl.l1_2)
                    arrayList.add(surface as androidx.camera.core.impl.l1_2)
                }
                session.requestProcessor = StateImageTopReader(sessionHandle, arrayList)
                session.sessionProcessor.onCaptureSessionStart()
                // The state moves to started only after onCaptureSessionStart returns. Parameters
                // and requests queued before the start are replayed after it.
                session.state = ProcessorSession.State.ON_CAPTURE_SESSION_STARTED
                val parameters = session.pendingParameters
                if (parameters != null) {
                    session.applyParameters(parameters)
                }
                if (session.pendingRequests != null) {
                    session.issueRequests(session.pendingRequests)
                    // Cleared after issuing so the same requests are not sent twice.
                    // pendingParameters is left as is.
                    session.pendingRequests = null
                }
                return null
            }
            else -> {
                val activity = target as Context
                val runtime = p1 as CameraRuntime
                val provider = androidx.camera.lifecycle.d_2.f
                // The runtime is stored on the shared provider before context initialisation, and
                // that same provider instance is returned.
                provider.e = runtime
                ContextInitializer.initialize(activity)
                return provider
            }
        }
    }

    override fun a(p1: Any?) {
        (target as ValueRelay.Sink).post(p1)
    }

    /**
     * Each kind passes the handle p1 to the work that completes it, then returns a label for the
     * task. Any kind not listed bridges target into p1.
     */
    override fun describeTask(p1: FutureCompletion.Handle): String {
        when (kind) {
            0 -> {
                val updater = target as SessionConfigUpdater
                val task = BoxHeightReader(updater, 1, p1)
                updater.executor.execute(task)
                return "updateSessionConfigAsync"
            }
            2 -> {
                val preCaptureTask = target as CapturePipeline.PreCaptureTask
                val handler = preCaptureTask.control.requestHandler
                // When the camera is inactive, the handle fails immediately and no request is
                // sent.
                if (!handler.active) {
                    p1.fail(CameraControls.NotActiveException("Camera is not active."))
                } else {
                    val configBuilder = androidx.camera.core.impl.f0_2.a_2()
                    configBuilder.c = handler.template
                    configBuilder.f = true
                    val options = androidx.camera.core.impl.z0_2.K()
                    // The AE precapture trigger is set to 1 on a single one-off request, and
                    // PreCaptureCallback completes the handle.
                    options.N(CaptureOptions.createKey(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER), 1)
                    configBuilder.c(CaptureOptions(androidx.camera.core.impl.d1_2.J(options)))
                    configBuilder.b(PreCaptureCallback(p1))
                    handler.target.submitRequests(Collections.singletonList(configBuilder.d()))
                }
                // Set whether or not the request was submitted.
                preCaptureTask.result.preCaptureTriggered = true
                return "AePreCapture"
            }
            3 -> {
                (target as CapturePipeline.TorchTask).control.torchControl.setTorch(p1, true)
                return "TorchOn"
            }
            5 -> {
                val requestOptionsControl = target as RequestOptionsControl
                val task = BoxHeightReader(requestOptionsControl, 7, p1)
                requestOptionsControl.executor.execute(task)
                return "clearCaptureRequestOptions"
            }
            6 -> {
                (target as CaptureFutureHolder).completer = p1
                return "CaptureCompleteFuture"
            }
            else -> {
                val future = target as PendingResult
                // The false flag and the direct executor are passed through unchanged. The label
                // embeds the future's toString.
                ByteArrays.propagate(false, future, p1, ExecutorProvider.direct())
                return "nonCancellationPropagating[" + future + "]"
            }
        }
    }

    /**
     * target is the view that receives the content. Returns false when the permission request
     * throws.
     */
    override fun commitContent(inputContentInfoCompat: InputContentWrapper, flags: Int, bundle: Bundle?): Boolean {
        var arg = bundle

        val view = target as View
        val sdkInt = Build.VERSION.SDK_INT
        // InputContentInfo exists from API 25. When bit 1 of flags is set, the permission is
        // requested before the content is read.
        if (sdkInt >= 25 && (flags and 1) != 0) {
            try {
                inputContentInfoCompat.impl.requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val unwrapped = inputContentInfoCompat.impl.unwrap() as InputContentInfo
            // A copy is written to, so the caller's bundle stays unchanged. A null bundle becomes
            // a new empty one.
            arg = if (arg == null) Bundle() else Bundle(arg)
            arg.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", unwrapped)
        }
        val impl = inputContentInfoCompat.impl
        val clipData = ClipData(impl.getDescription(), ClipData.Item(impl.getContentUri()))
        // API 31 and later use the platform builder; older versions use the compat builder. Both
        // receive the same clip and the constant 2.
        val builder: ContentPayload.Builder = if (sdkInt >= 31) ContentPayload.BuilderApi31(clipData, 2) else ContentPayload.BuilderCompat(clipData, 2)
        builder.setLinkUri(impl.getLinkUri())
        builder.setExtras(arg)
        // True only when receiveContent returns null.
        return if (ViewContent.receiveContent(view, builder.build()) == null) true else false
    }

    /**
     * The map's values are read as Booleans. An empty map counts as all granted and connects the
     * pending request; any false connects null.
     */
    override fun c(result: Any?) {
        val controller = target as BluetoothController
        if ((result as Map<*, *>).values.all { it as Boolean }) {
            controller.connectProfiles(controller.pendingRequest)
        } else {
            controller.connectProfiles(null)
        }
    }

    /**
     * Opens DevicePrimaryActivity from the presenter's activity with two fixed intent flags.
     */
    override fun runDeferred() {
        val ctrl = target as AeroTwsPresenter
        val ctx = ctrl.activity
        val intent = Intent(ctx, DevicePrimaryActivity::class.java)
        intent.addFlags(67108864 or 536870912)
        ctx.startActivity(intent)
    }
}
