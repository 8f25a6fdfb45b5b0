/*
 * Routes several unrelated callbacks through one class that implements four listener interfaces.
 * The constructor's kind picks the branch in accept and execute, and each branch casts target and
 * arg to the types it needs. onTextResult and analyze ignore kind. onTextResult shows a progress
 * dialog and then starts the delete-account request on an IO coroutine. analyze sends each camera
 * frame that has an image to the barcode scanner.
 */
package app.callback

import android.app.ProgressDialog
import android.media.Image
import android.widget.TextView
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import dialog.BaseDialog
import com.dorrotia.controlapp.DevicePrimaryActivity
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.equalizersharing.EqualizerQRScanNewActivity
import com.dorrotia.controlapp.forge.ForgeEqualizerActivity
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ui.dialogs.DeleteAccountRunner
import ui.dialogs.SelectCustomPresetDialog
import event.bus.EventAction
import listeners.CameraCloseAction
import app.model.DeleteAccountRequest
import listener.MusicProcessingListener
import listener.QtilListener
import model.ButtonAction
import model.MusicProcessingParam
import model.QtilProperty
import app.file.AppUtils

/**
 * Shared callback whose behaviour is selected by [kind]; [target] and [arg] are the values captured for that behaviour.
 */
class MultiDispatchListener(private val target: Any?, private val kind: Int, private val arg: Any?) : EventAction<Any?>, BaseDialog.BandTask, ImageAnalysis.Analyzer, BaseDialog.DialogTextResultListener {

    /**
     * p1 is the listener being notified, and kind picks its callback. A mismatch between kind and
     * listener type throws ClassCastException.
     */
    override fun accept(p1: Any?) {
        // Any kind other than 8 or 11 does nothing.
        when (kind) {
            // Both captured values are passed on, so target must be a QtilProperty and arg a
            // ButtonAction.
            8 -> (p1 as QtilListener).onError(target as QtilProperty, arg as ButtonAction)
            // This branch uses neither captured value.
            11 -> (p1 as MusicProcessingListener).onError()
        }
    }

    /**
     * The captured email in arg is paired with the confirmedText the user typed to build the
     * request.
     */
    override fun onTextResult(confirmedText: String) {
        val deleteAccountRunner = target as DeleteAccountRunner
        val email = arg as String
        // The dialog is shown before the coroutine starts and is passed to run3, so that code can
        // reach it.
        val progressDialog: ProgressDialog = AppUtils.showProgress(deleteAccountRunner.context, R.string.deleting)
        val deleteAccountRequest = DeleteAccountRequest(email, confirmedText)
        // Dispatchers.IO keeps the request off the calling thread; this is the launched
        // coroutine's scope, passed to run3.
        deleteAccountRunner.launch(Dispatchers.IO) { deleteAccountRunner.run3(this, deleteAccountRequest, progressDialog) }
    }

    /**
     * Kinds 14 and 16 apply captured gains. Every other kind treats target as a
     * SelectCustomPresetDialog.
     */
    override fun execute() {
        when (kind) {
            14 -> {
                val activity = target as DevicePrimaryActivity
                val bytes = arg as ByteArray
                // The captured bytes go second here, after -2.
                activity.applyGains(-2, bytes)
            }
            16 -> {
                val receiver = target as ForgeEqualizerActivity
                val gains = arg as IntArray
                // The argument order is the reverse of kind 14: the gains come first and -2
                // second.
                receiver.applyPresetGains(gains, -2)
            }
            else -> {
                val dialog = target as SelectCustomPresetDialog
                val view = arg as TextView
                // The text is read from the TextView when execute runs; if renameCallback2 is
                // null, nothing happens.
                dialog.renameCallback2?.onTextResult(view.getText().toString())
            }
        }
    }

    override fun analyze(p1: ImageProxy) {
        val eqrs = target as EqualizerQRScanNewActivity
        val barcodeScanner = arg as BarcodeScanner
        val image: Image? = p1.getImage()
        // A frame without an image is not scanned, only closed.
        if (image != null) {
            // On this path the frame is not closed here; it is wrapped in CameraCloseAction and
            // handed on. The rotation degrees tell the scanner how the frame is oriented.
            eqrs.scanBarcodes(barcodeScanner, InputImage.fromMediaImage(image, p1.imageInfo.getRotationDegrees()), null, CameraCloseAction(p1))
        } else p1.close()
    }
}
