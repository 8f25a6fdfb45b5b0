package app.tasks

import androidx.camera.lifecycle.ProcessCameraProvider
import com.dorrotia.controlapp.equalizersharing.EqualizerQRScanNewActivity
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import app.aero2.Aero2Device
import app.aero2.Aero2Plugin
import app.trek.FirmwarePlugin
import app.trek.TrekDevice
import event.bus.EventAction
import event.bus.ThreadedListener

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
        // final else and are cast to FirmwarePlugin and TrekDevice. The other kinds of the merged
        // class (CameraX, window and font internals, RFCOMM and UUID helpers) are reached by no
        // caller in the program and are left out.
        when (opcode) {
            23 -> {
                val owner = target as EventAction<ThreadedListener>
                val listener = argument as ThreadedListener
                owner.accept(listener)
            }
            25 -> {
                val plugin = target as Aero2Plugin
                val device = argument as Aero2Device
                // SUCCEEDED is reported before the device state is set to 2.
                plugin.reportFirmwareUpdateStatus(Aero2Device.ConnectStep.SUCCEEDED)
                device.state = 2
            }
            26 -> {
                val activity = target as EqualizerQRScanNewActivity
                val future: Future<*> = argument as Future<*>
                try {
                    // future.get() blocks until the provider future completes. Failures and
                    // interrupts are only printed, which leaves cameraProvider unchanged and binds
                    // no use cases.
                    activity.cameraProvider = future.get() as ProcessCameraProvider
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
                plugin.sendFirmwareUpdateStatus(TrekDevice.OtaStatus.SUCCEEDED)
                device.setState(2)
            }
        }
    }
}
