/*
 * Runs one of ten actions chosen by the integer code, casting the held object to the type that
 * code expects. A code paired with the wrong kind of object makes the cast throw
 * ClassCastException. Most branches make a single call, such as reporting a cancelled or failed
 * firmware update, connecting a device or closing a menu. Two branches post further work. FORGE
 * advances a rotation angle and posts the activity's tick runnable after 10 ms. DEBOUNCED notifies
 * callbacks, flips a flag and posts a fresh instance of itself every 500 ms.
 */
package app.bud.control

import app.aero2.Aero2Device
import app.aero2.Aero2Plugin
import app.device.control.LorvevelSdkManager
import app.layout.DeviceCardHolder
import app.plugin.VocaDevice
import app.plugin.VocaPlugin
import app.trek.FirmwarePlugin
import app.trek.TrekDevice
import com.dorrotia.controlapp.rennorio.RennorioResultActivity
import com.dorrotia.controlapp.forge.ForgeRunInActivity
import ui.dialogs.DebouncedTrigger
import ui.dialogs.LeftMenuView

/**
 * Runnable shared by several callers; [type] picks the action that runs on [field].
 */
class ActionRunnable(
    private val type: Int,
    private val field: Any
) : Runnable {

    /**
     * Each branch trusts the code alone to tell it the concrete type of field, with no instanceof
     * check first.
     */
    override fun run() {
        when (type) {
            EXECUTOR -> {
                val p = field as EarphoneViewHolder
                // Both flags are set before the click, so whatever the click listener triggers
                // already sees them.
                p.autoConnecting = false
                p.hasPendingUpdate = true
                p.frameImageView.callOnClick()
            }
            AEROX_PRO -> {
                val plugin = field as Aero2Plugin
                plugin.reportFirmwareUpdateStatus(Aero2Device.ConnectStep.CANCELED)
            }
            RENNORIO -> {
                val activity = field as RennorioResultActivity
                activity.pendingCount = 0
            }
            FORGE -> {
                val activity = field as ForgeRunInActivity
                activity.rotateSwirl()
                // Example: angle 5 with initialAngle -10 gives -5.
                activity.rotationAngle += activity.initialAngle
                val interval = activity.rotationAngle
                // Keep the value from going below zero
                if (interval < 0.0f) {
                    // Continuing the example, -5 + 360 = 355; the value is wrapped only once per
                    // tick.
                    activity.rotationAngle = interval + 360.0f
                }
                // This posts the activity's own tickRunnable rather than this object, so what
                // happens next depends on that runnable.
                activity.handler.postDelayed(activity.tickRunnable, 10L)
            }
            TREK -> {
                val device = field as TrekDevice
                val manager = LorvevelSdkManager.instance
                val fota = manager.getFotaControl()
                // The firmware is applied through the manager's singleton FOTA control, passing
                // the device's batteryThreshold.
                fota.applyNewFirmware(device.batteryThreshold)
            }
            FIRMWARE_TREK -> {
                val plugin = field as FirmwarePlugin
                plugin.sendFirmwareUpdateStatus(TrekDevice.OtaStatus.CANCELED)
            }
            DEVICE_LIST -> {
                val card = field as DeviceCardHolder
                // The !! throws NullPointerException if the card holds no device.
                val state = card.device!!
                val device = state.device
                device.connect()
            }
            DEBOUNCED -> {
                val trigger = field as DebouncedTrigger
                // Notify each live observer, dropping cleared references
                val obs = trigger.debouncer.references
                // The walk runs from the end so that removeAt never shifts an entry that has not
                // been visited yet.
                var oi = obs.size
                while (--oi >= 0) {
                    val obj = obs[oi].get()
                    if (obj == null) {
                        obs.removeAt(oi)
                        continue
                    }
                    val cb = obj as DebouncedTrigger.BooleanCallback
                    // Every callback in this pass gets the same value, because pending is flipped
                    // only after the loop.
                    cb.onResult(trigger.pending)
                }
                trigger.pending = !trigger.pending
                // A new instance is posted each time, so the callbacks receive alternating true
                // and false values every 500 ms.
                trigger.handler.postDelayed(ActionRunnable(DEBOUNCED, trigger), 500L)
            }
            LEFT_MENU -> {
                val menu = field as LeftMenuView
                menu.close(false)
            }
            VOCA -> {
                val plugin = field as VocaPlugin
                plugin.reportFirmwareUpdateStatus(VocaDevice.OtaPhase.FAILED)
            }
            else -> {}
        }
    }

    /**
     * Being private, the names are visible only in this class, so outside callers pass the
     * matching raw numbers.
     */
    companion object {
        /**
         * Callers pass these codes; any other value does nothing.
         */
        private const val EXECUTOR = 0
        private const val AEROX_PRO = 1
        private const val RENNORIO = 2
        private const val FORGE = 3
        private const val TREK = 4
        private const val FIRMWARE_TREK = 5
        private const val DEVICE_LIST = 6
        private const val DEBOUNCED = 7
        private const val LEFT_MENU = 8
        private const val VOCA = 9
    }
}
