package ui.callback

import android.widget.TextView
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import dialog.BaseDialog
import com.dorrotia.controlapp.DevicePrimaryActivity
import com.dorrotia.controlapp.forge.ForgeEqualizerActivity
import com.dorrotia.controlapp.forge.ForgeEqualizerQRScanActivity
import event.bus.EventAction
import listener.QtilListener
import listeners.CameraCloseAction
import model.ButtonAction
import model.QtilProperty
import ui.dialogs.SelectCustomPresetDialog

/**
 * Callback whose behaviour is selected by [kind]; [target] and [argument] are the values it works on.
 */
internal class DispatchingCallback(
    private val target: Any?,
    private val kind: Int,
    private val argument: Any?
) : EventAction<Any?>,
    BaseDialog.BandTask,
    ImageAnalysis.Analyzer,
    BaseDialog.DialogTextResultListener {

    /**
     * Only non-empty text updates the view and is forwarded to the task. An empty string leaves
     * both untouched.
     */
    override fun onTextResult(text: String) {
        val textView = target as TextView
        val task = argument as BaseDialog.BandTask
        if (text.isNotEmpty()) {
            textView.text = text
            task.execute()
        }
    }

    /**
     * Kind 9 picks the listener type (kind 12, the GAIA library's transport event, is not kept). A
     * listener of the wrong type fails its cast with ClassCastException.
     */
    override fun accept(listener: Any?) {
        when (kind) {
            9 -> (listener as QtilListener).onInfo(target as QtilProperty, argument)
        }
    }

    override fun analyze(frame: ImageProxy) {
        val activity = target as ForgeEqualizerQRScanActivity
        val scanner = argument as BarcodeScanner
        // Frames without a media image are not scanned; they are closed at once so the analyzer
        // keeps receiving frames.
        val mediaImage = frame.image
        if (mediaImage != null) {
            activity.scanImage(scanner, InputImage.fromMediaImage(mediaImage, frame.imageInfo.rotationDegrees), null, CameraCloseAction(frame))
        } else {
            frame.close()
        }
    }

    override fun execute() {
        when (kind) {
            // Kinds 14 and 15 pass -1 along with the array. Any other kind is treated as the
            // custom preset dialog case.
            14 -> (target as DevicePrimaryActivity).applyGains(-1, argument as ByteArray)
            15 -> (target as ForgeEqualizerActivity).applyPresetGains(argument as IntArray, -1)
            else -> {
                val dialog = target as SelectCustomPresetDialog
                val view = argument as TextView
                val listener = dialog.renameCallback1
                // Without a result listener, the dialog text is dropped.
                if (listener != null) {
                    listener.onTextResult(view.text.toString())
                }
            }
        }
    }
}
