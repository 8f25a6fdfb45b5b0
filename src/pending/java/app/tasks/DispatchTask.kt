package app.tasks

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.IntentFilter
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.os.ParcelUuid
import android.text.TextUtils
import android.util.Log
import android.view.Surface
import androidx.camera.core.impl.s1_2
import androidx.camera.core.impl.t0_2
import androidx.window.embedding.ExtensionEmbeddingBackend
import androidx.window.layout.SidecarWindowBackend
import androidx.window.layout.WindowLayoutInfo
import com.dorrotia.controlapp.equalizersharing.EqualizerQRScanNewActivity
import java.util.ArrayList
import java.util.Objects
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import app.aero2.Aero2Device
import app.aero2.Aero2Plugin
import app.trek.FirmwarePlugin
import app.trek.TrekDevice
import async.CallbackFuture
import camerax.CameraXInternal
import camerax.ImageCaptor
import checks.StateChecks
import compat.CameraManagerWrapper
import compat.IndexedTask
import core.CameraImp
import core.IndexedCallback
import dispatch.UiDispatcher
import errors.Failures
import events.EventRelay
import fonts.FontLoader
import futures.FutureAdapter
import gl.SurfaceReleaseListener
import gl.TextureProcessor
import imagecapture.DispatchState
import imagecapture.PictureRequest
import imagecapture.PictureRequestTracker
import listeners.DeviceListener
import listeners.DeviceListenerConsumer
import rfcomm.SocketConnector
import scheduling.MainScheduler
import threading.ThreadChecks
import util.ValueConsumer
import uuid.UuidFetcher
import uuid.UuidReceiver

/**
 * Runs one of several deferred actions, selected by [opcode], on [target] with [argument].
 */
class DispatchTask(
    val target: Any?,
    val opcode: Int,
    val argument: Any?
) : Runnable {

    /**
     * Each opcode casts target and argument to the types its branch expects; a mismatched pair
     * fails with ClassCastException at the cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Opcodes without their own branch, including negatives and anything above 26, reach the
        // final else and are cast to FirmwarePlugin and TrekDevice.
        when (opcode) {
            0 -> {
                val guard = target as GuardedExecutor.ExecutorGuard
                val block = argument as Runnable
                // The guard is released in finally, so it is freed even when the block throws; the
                // exception still propagates to the caller.
                try {
                    block.run()
                } finally {
                    guard.release()
                }
            }
            1 -> (target as androidx.camera.core.impl.k_2).c(argument as androidx.camera.core.impl.m_2)
            2 -> (target as androidx.camera.core.impl.k_2).b(argument as androidx.camera.core.impl.s_2)
            3 -> {
                val impl = target as CameraImp
                val id = argument as String
                impl.log("Use case $id INACTIVE", null)
                impl.useCaseAttachState.e(id)
                impl.updateSession()
            }
            4 -> {
                val impl = target as CameraImp
                val detached = argument as List<CameraImp.UseCaseInfo>
                val resets = ArrayList<String>()
                var detachControl = false
                for (info in detached) {
                    val attachInfos = impl.useCaseAttachState.b
                    // Only use cases that are currently attached get detached
                    if (if (!attachInfos.containsKey(info.name)) false else (attachInfos[info.name] as s1_2.a_2).c) {
                        impl.useCaseAttachState.b.remove(info.name)
                        resets.add(info.name)
                        if (info.type == androidx.camera.core.l_2::class.java) {
                            detachControl = true
                        }
                    }
                }
                // When nothing was attached, the branch returns without logging, updating capture
                // requests or closing the camera.
                if (resets.isEmpty()) return
                impl.log("Use cases [${TextUtils.join(", ", resets)}] now DETACHED for camera", null)
                // Throws NullPointerException when a detached use case has the control type and
                // config.handler is null.
                if (detachControl) {
                    Objects.requireNonNull(impl.config.handler)
                }
                // Capture requests are updated after the entries are removed, so they no longer
                // include the detached use cases.
                impl.updateCaptureRequests()
                if (impl.useCaseAttachState.c().isEmpty()) {
                    impl.config.stateMachine.attached = false
                } else {
                    impl.reconfigure()
                }
                // The camera is closed only when b() is empty; otherwise the session is updated
                // and a camera in OPENED is reopened.
                if (impl.useCaseAttachState.b().isEmpty()) {
                    impl.config.release()
                    impl.closeCapture()
                    impl.config.setEnabled(false)
                    impl.closingTimestamp = impl.timestamp()
                    impl.log("Closing camera.", null)
                    when (impl.state) {
                        CameraImp.InternalState.PENDING_OPEN -> {
                            // A camera still in PENDING_OPEN must have no openOrder; it goes
                            // straight back to INITIALIZED.
                            StateChecks.checkState(null, impl.openOrder == null)
                            impl.setState(CameraImp.InternalState.INITIALIZED)
                        }
                        CameraImp.InternalState.OPENED,
                        CameraImp.InternalState.CONFIGURED -> {
                            impl.setState(CameraImp.InternalState.CLOSING)
                            impl.closeSession()
                        }
                        CameraImp.InternalState.OPENING,
                        CameraImp.InternalState.REOPENING -> {
                            // openerCancelled() is read before the state moves to CLOSING. When it
                            // returns true, checkState throws unless awaitCloseTimeout() succeeds,
                            // and only then is the open cancelled.
                            val needsWait = impl.stateCallback.openerCancelled()
                            impl.setState(CameraImp.InternalState.CLOSING)
                            if (needsWait) {
                                StateChecks.checkState(null, impl.awaitCloseTimeout())
                                impl.cancelOpen()
                            }
                        }
                        else -> impl.log("close() ignored due to being in state: ${impl.state}", null)
                    }
                } else {
                    impl.updateSession()
                    impl.closeCapture()
                    // Only OPENED triggers a reopen; every other state keeps its current session.
                    if (impl.state == CameraImp.InternalState.OPENED) impl.reopen()
                }
            }
            // The Surface is released before the SurfaceTexture it was created from.
            5 -> {
                (target as Surface).release()
                (argument as SurfaceTexture).release()
            }
            6 -> {
                val reg = target as CameraManagerWrapper.AvailabilityCallbackRegistry
                val id = argument as String
                reg.callback.onCameraAvailable(id)
            }
            7 -> (target as UiDispatcher).dispatch(argument as FutureAdapter.ResultSink)
            8 -> {
                val internal = target as CameraXInternal
                val observer = argument as t0_2.a_2<Any?>
                observer.h(internal)
            }
            9 -> {
                (target as androidx.camera.core.m_2).a()
                (argument as androidx.camera.core.m_2?)?.a()
            }
            10 -> (target as androidx.camera.core.p_2.e_2).j(argument as androidx.camera.core.p_2.d_2)
            11 -> {
                val consumer = target as ValueConsumer
                val surface = argument as Surface
                consumer.accept(androidx.camera.core.b_2(3, surface))
            }
            12 -> {
                val state = target as DispatchState
                val image = argument as androidx.camera.core.j_2
                val tracker = state.pendingRequest as PictureRequestTracker
                // checkMainThread throws when this runs off the main thread.
                ThreadChecks.checkMainThread()
                // An aborted tracker drops the image without marking completion or calling back.
                if (!tracker.aborted) {
                    StateChecks.checkState(
                        "onImageCaptured() must be called before onFinalResult()",
                        tracker.captureFuture.isDone()
                    )
                    // Completion is marked on the main thread, and the image is then delivered on
                    // the request's own executor as opcode 15.
                    tracker.markComplete()
                    val request = tracker.request
                    request.executor().execute(DispatchTask(request, 15, image))
                }
            }
            13 -> {
                val state = target as DispatchState
                val error = argument as ImageCaptor
                val tracker = state.pendingRequest as PictureRequestTracker
                ThreadChecks.checkMainThread()
                // An aborted tracker drops the error without marking completion or calling back.
                if (!tracker.aborted) {
                    StateChecks.checkState(
                        "onImageCaptured() must be called before onFinalResult()",
                        tracker.captureFuture.isDone()
                    )
                    tracker.markComplete()
                    ThreadChecks.checkMainThread()
                    val request = tracker.request
                    // The error is delivered on the request's own executor as opcode 14.
                    request.executor().execute(DispatchTask(request, 14, error))
                }
            }
            14 -> {
                val request = target as PictureRequest
                val hasInMemoryCallback = request.inMemoryCallback() != null
                val hasOnDiskCallback = request.onDiskCallback() != null
                // Exactly one of the two callbacks must be set; when both or neither are set,
                // IllegalStateException is thrown.
                if (hasInMemoryCallback && !hasOnDiskCallback) {
                    Objects.requireNonNull(request.inMemoryCallback())
                } else {
                    if (!hasOnDiskCallback || hasInMemoryCallback) {
                        throw IllegalStateException("One and only one callback is allowed.")
                    }
                    val callback = Objects.requireNonNull(request.onDiskCallback())
                    callback.b()
                }
            }
            15 -> {
                val request = target as PictureRequest
                val image = argument as androidx.camera.core.j_2
                Objects.requireNonNull(request.inMemoryCallback())
                Objects.requireNonNull(image)
            }
            16 -> {
                val processor = target as TextureProcessor
                val request = argument as androidx.camera.core.p_2
                // The input surface is counted before the texture and surface are created.
                processor.inputSurfaceCount++
                val renderer = processor.renderer
                renderer.checkInitialized(true)
                renderer.activateExternalTexture()
                val textureName = renderer.textureName
                val texture = SurfaceTexture(textureName)
                // The texture buffer takes the requested width and height; without this the
                // producer's default size applies.
                texture.setDefaultBufferSize(request.b.width, request.b.height)
                val surface = Surface(texture)
                request.a(surface, processor.glExecutor, SurfaceReleaseListener(processor, texture, surface))
                // Frame callbacks go to the processor and run on glHandler.
                texture.setOnFrameAvailableListener(processor, processor.glHandler)
            }
            17 -> {
                Failures.raise(target)
                // If Failures.raise returns, the branch still throws NullPointerException, so it
                // never completes normally.
                throw NullPointerException()
            }
            18 -> (target as FontLoader.TypefaceCallback).onTypefaceLoaded(argument as Typeface)
            19 -> {
                val listener = target as ExtensionEmbeddingBackend.SplitListenerWrapper
                val states = argument as List<*>
                ExtensionEmbeddingBackend.SplitListenerWrapper.a(listener, states)
            }
            20 -> {
                val wrapper = target as SidecarWindowBackend.WindowLayoutChangeCallbackWrapper
                val info = argument as WindowLayoutInfo
                SidecarWindowBackend.WindowLayoutChangeCallbackWrapper.a(wrapper, info)
            }
            21 -> {
                val receiver = target as SocketConnector
                val socket = argument as BluetoothSocket
                // When clientRef yields null, the socket is not opened and no error is raised.
                val client = receiver.clientRef.get()
                client?.open(socket)
            }
            22 -> {
                val fetcher = target as UuidFetcher
                val context = argument as Context
                val device: BluetoothDevice = fetcher.device
                device.address
                val uuids: Array<ParcelUuid>? = device.uuids
                // Cached UUIDs are used directly; SDP discovery starts only when the device
                // reports none.
                if (uuids != null) {
                    fetcher.onUuidsAvailable(uuids)
                } else {
                    Log.i(
                        "UuidFetcher",
                        "[fetchUuidAndConnect] No UUIDs found, starting procedure to fetch UUIDs with SDP."
                    )
                    device.address
                    fetcher.fetching = true
                    val callback = IndexedCallback(11, fetcher)
                    val receiver = UuidReceiver(callback, device)
                    // The receiver is registered before fetchUuidsWithSdp() is called, so the UUID
                    // broadcast cannot arrive before anyone is listening.
                    context.registerReceiver(receiver, IntentFilter("android.bluetooth.device.action.UUID"))
                    device.fetchUuidsWithSdp()
                    // After 5000 ms, IndexedTask with index 1 runs with the fetcher, device,
                    // context and receiver.
                    MainScheduler.getInstance().postDelayed(IndexedTask(fetcher, device, context, receiver, 1), 5000L)
                }
            }
            23 -> {
                val owner = target as DeviceListenerConsumer
                val listener = argument as DeviceListener
                owner.accept(listener)
            }
            24 -> {
                val handler = target as EventRelay
                handler.sink.deliver(argument)
            }
            25 -> {
                val plugin = target as Aero2Plugin
                val device = argument as Aero2Device
                // SUCCEEDED is reported before the device state is set to 2.
                plugin.reportOtaStatus(Aero2Device.OtaStatus.SUCCEEDED)
                device.setState(2)
            }
            26 -> {
                val activity = target as EqualizerQRScanNewActivity
                val future: Future<*> = argument as CallbackFuture<*>
                try {
                    // future.get() blocks until the provider future completes. Failures and
                    // interrupts are only printed, which leaves cameraProvider unchanged and binds
                    // no use cases.
                    activity.cameraProvider = future.get() as androidx.camera.lifecycle.d_2
                    activity.bindCameraUseCases()
                } catch (e: ExecutionException) {
                    e.printStackTrace()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            else -> {
                val plugin = target as FirmwarePlugin
                val device = argument as TrekDevice
                plugin.reportOtaStatus(TrekDevice.OtaStatus.SUCCEEDED)
                device.setState(2)
            }
        }
    }
}
