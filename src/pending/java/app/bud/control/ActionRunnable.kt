package app.bud.control

import app.aero2.Aero2Device
import app.aero2.Aero2Plugin
import app.device.control.LorvevelSdkManager
import app.flutter.FlutterEngineHolder
import app.layout.TrekCard
import app.plugin.VocaDevice
import app.plugin.VocaPlugin
import app.trek.FirmwarePlugin
import app.trek.TrekDevice
import com.dorrotia.controlapp.rennorio.RennorioResultActivity
import com.dorrotia.controlapp.forge.ForgeRunInActivity
import io.flutter.embedding.engine.renderer.FlutterRenderer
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
     * Each branch casts field to the type its code expects; a mismatched pair throws
     * ClassCastException.
     */
    override fun run() {
        when (type) {
            EXECUTOR -> {
                val p = field as EarphoneExecutor
                p.isSearchingBle = false
                p.isEtchingActive = true
                // The flags are set first so the click handler sees them.
                p.startScan.callOnClick()
            }
            AEROX_PRO -> {
                val plugin = field as Aero2Plugin
                plugin._reportOtaStatus(Aero2Device.OtaPhase.CANCELED)
            }
            RENNORIO -> {
                val activity = field as RennorioResultActivity
                activity.backStackCount = 0
            }
            FORGE -> {
                val activity = field as ForgeRunInActivity
                activity.applyColorGradient()
                activity.intervalMs += activity.lastSample
                val interval = activity.intervalMs
                // Keep the value from going below zero
                if (interval < 0.0f) {
                    // Wraps by one turn only: -30 becomes 330, but -400 stays at -40.
                    activity.intervalMs = interval + 360.0f
                }
                activity.handler.postDelayed(activity.pulseRunnable, 10L)
            }
            TREK -> {
                val device = field as TrekDevice
                val manager = LorvevelSdkManager.instance
                val fota = manager.getFotaControl()
                fota.applyNewFirmware(device.maxRetryCount)
            }
            FIRMWARE_TREK -> {
                val plugin = field as FirmwarePlugin
                plugin._reportOtaStatus(TrekDevice.OtaPhase.CANCELED)
            }
            DEVICE_LIST -> {
                val card = field as TrekCard
                // Throws if the card has no device state.
                val state = card.deviceState!!
                val device = state.device
                device.connect()
            }
            DEBOUNCED -> {
                val trigger = field as DebouncedTrigger
                // Notify each live observer, dropping cleared references
                val obs = trigger.registry.observers
                // Walking backwards keeps removeAt from shifting the entries still to be visited.
                var oi = obs.size
                while (--oi >= 0) {
                    val obj = obs[oi].get()
                    if (obj == null) {
                        obs.removeAt(oi)
                        continue
                    }
                    val cb = obj as DebouncedTrigger.Callback
                    cb.onResult(trigger.pending)
                }
                // Flipping and reposting every 500 ms means observers get alternating values until
                // the timer's callbacks are removed.
                trigger.pending = !trigger.pending
                trigger.timer.postDelayed(ActionRunnable(DEBOUNCED, trigger), 500L)
            }
            LEFT_MENU -> {
                val menu = field as LeftMenuView
                menu.setExpanded(false)
            }
            VOCA -> {
                val plugin = field as VocaPlugin
                plugin._reportOtaStatus(VocaDevice.OtaPhase.FAILED)
            }
            JNI -> {
                val jni = field as FlutterEngineHolder
                jni.flutterEngine.flutterJNI.prefetchDefaultFontManager()
            }
            else -> {
                // Nothing to run; the captured renderer object is only type-checked
                field as FlutterRenderer.e_2
            }
        }
    }

    companion object {
        /**
         * Callers pass these codes; any other value runs the else branch.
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
        private const val JNI = 10
    }
}
