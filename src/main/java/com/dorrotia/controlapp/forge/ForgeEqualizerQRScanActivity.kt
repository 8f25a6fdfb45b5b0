/*
 * Scans a QR code that carries equalizer settings, either from live back-camera frames or from a
 * photo picked from the gallery, and returns what it decodes to the calling activity. Both paths
 * hand ML Kit images to scanImage, which accepts "xround-eq:2:CODE" (returned as the "shareCode"
 * extra) or "xround-eq:1:" followed by ten comma-separated gains (returned as the "gains" byte
 * array). Because camera frames keep arriving, resultSent stops a second result from being sent;
 * onResume and the not-found dialog's OK button clear it. The camera starts only once every
 * required permission is granted, either in onCreate or in onRequestPermissionsResult. A
 * STATE_CHANGED event from the device controller closes the screen.
 */
package com.dorrotia.controlapp.forge

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.forge.ForgeEqualizerQRScanClickListener
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.dorrotia.controlapp.App
import com.dorrotia.controlapp.R
import app.model2.Equalizer2
import java.io.IOException

class ForgeEqualizerQRScanActivity : AppCompatActivity() {

    /**
     * Null until the provider future completes; bindCameraUseCases binds nothing while it is null.
     */
    var cameraProvider: ProcessCameraProvider? = null
    lateinit var cameraSelector: CameraSelector
    lateinit var cameraPreview: Preview
    lateinit var cameraImageAnalysis: ImageAnalysis
    var camera: Camera? = null
    lateinit var previewView: PreviewView
    lateinit var codeEditText: EditText
    lateinit var device: EqualizerController
    /**
     * Set just before a result is sent so later frames, still being scanned, cannot send another
     * result or call finish again.
     */
    var resultSent: Boolean = false
    /**
     * Handles the gallery pick started by the load-photo button; a cancelled pick returns no data
     * and is ignored.
     */
    val scanResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        // Stop if no data was returned
        val data = result.data ?: return@registerForActivityResult

        val bitmap: Bitmap
        try {
            // A photo that cannot be read or decoded shows the not-found dialog.
            bitmap = MediaStore.Images.Media.getBitmap(contentResolver, data.data) ?: run {
                NotFoundDialog(this).invoke()
                return@registerForActivityResult
            }
        } catch (exception: IOException) {
            NotFoundDialog(this).invoke()
            return@registerForActivityResult
        }

        // Each photo gets its own QR-only scanner, which is closed once that one scan completes.
        val photoScanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
        )
        scanImage(
            photoScanner,
            InputImage.fromBitmap(bitmap, 0),
            NotFoundDialog(this),
            { photoScanner.close() }
        )
    }
    /**
     * Any other controller event is ignored.
     */
    val deviceListener = object : EqualizerController.EventListener {
        override fun onEvent(event: EqualizerController.ControllerEvent) {
            if (event == EqualizerController.ControllerEvent.STATE_CHANGED) {
                finish()
            }
        }
    }

    /**
     * Must run after setContentView, since the preview is attached to previewView here.
     */
    fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The main executor posts this listener instead of running it inline, so the use-case
        // fields assigned below are always set before bindCameraUseCases reads them.
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            bindCameraUseCases()
        }, ContextCompat.getMainExecutor(this))
        cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
        cameraPreview = Preview.Builder().build().apply { setSurfaceProvider(previewView.surfaceProvider) }
        val barcodeScanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
        )
        val imageAnalysisBuilder = ImageAnalysis.Builder()
        imageAnalysisBuilder.setTargetAspectRatio(AspectRatio.RATIO_16_9)
        // Only the newest frame is kept while one is being analysed, so slow scans drop frames
        // instead of queuing them.
        imageAnalysisBuilder.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        cameraImageAnalysis = imageAnalysisBuilder.build().apply {
            setAnalyzer(ContextCompat.getMainExecutor(this@ForgeEqualizerQRScanActivity)) { imageProxy ->
                val mediaImage = imageProxy.image
                // A frame without an image is closed at once; CameraX delivers no further frames
                // until each one is closed.
                if (mediaImage == null) {
                    imageProxy.close()
                    return@setAnalyzer
                }
                // Release the frame once scanning has completed
                scanImage(
                    barcodeScanner,
                    InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees),
                    null
                ) { imageProxy.close() }
            }
        }
    }

    /**
     * Checks each decoded barcode in order and sends the first acceptable one; onNotFoundAction
     * runs only when no barcode qualifies, and onCompleteAction runs after success or failure
     * alike.
     */
    fun scanImage(
        scanner: BarcodeScanner,
        image: InputImage,
        onNotFoundAction: (() -> Unit)?,
        onCompleteAction: (() -> Unit)?) {
        scanner.process(image)
            .addOnSuccessListener { barcodes ->
                // Quit if result was already provided
                if (resultSent) return@addOnSuccessListener

                // Search for a valid barcode
                for (barcode in barcodes) {
                    val barcodePayload: String = barcode.rawValue ?: continue

                    // Try to find new format: "xround-eq:2:CODE"
                    var equalizerCode: String? = null
                    // Splitting on ":" must give exactly three parts, so a code that itself
                    // contains ":" is rejected; for example "xround-eq:2:AB12" gives the code
                    // "AB12".
                    val barcodeComponentsNew = barcodePayload.split(":").toTypedArray()
                    if (barcodeComponentsNew.size == 3) {
                        if (barcodeComponentsNew[0] == "xround-eq" && barcodeComponentsNew[1] == "2") {
                            equalizerCode = barcodeComponentsNew[2]
                        }
                    }

                    // Use the new format if available
                    if (equalizerCode != null) {
                        resultSent = true

                        val result = Intent()
                        result.putExtra("shareCode", equalizerCode)
                        setResult(Activity.RESULT_OK, result)
                        finish()
                        return@addOnSuccessListener
                    }

                    // Try to find old format: "xround-eq:1:1,1,1,0,-1,-1,-1,0,0,0"
                    var equalizerGain: String? = null
                    // Example: "xround-eq:1:1,1,1,0,-1,-1,-1,0,0,0" gives the gain string
                    // "1,1,1,0,-1,-1,-1,0,0,0", which splits into the ten entries required below.
                    val barcodeComponents = barcodePayload.split(":").toTypedArray()
                    if (barcodeComponents.size == 3) {
                        if (barcodeComponents[0] == "xround-eq" && barcodeComponents[1] == "1") {
                            equalizerGain = barcodeComponents[2]
                        }
                    }

                    // Validate and convert the gain string to the byte array
                    var resultEqualizerGain: ByteArray? = null
                    if (equalizerGain != null) {
                        val equalizerGainComponents = equalizerGain.split(",").toTypedArray()
                        if (equalizerGainComponents.size == 10) {
                            val equalizerGainBuffer = ByteArray(10)
                            var gainsValid = true
                            // Each of indices 0 to 6 must parse as a Byte (-128 to 127) and lie
                            // within Equalizer2's limits for that index; one failure rejects the
                            // whole payload, and the loop moves on to the next barcode.
                            for (i in 0..6) {
                                try {
                                    val gain = equalizerGainComponents[i].toByte()
                                    equalizerGainBuffer[i] = gain
                                    if (gain < Equalizer2.bandMinimumGains[i] || gain > Equalizer2.bandMaximumGains[i]) {
                                        gainsValid = false
                                        break
                                    }
                                } catch (ignore: NumberFormatException) {
                                    gainsValid = false
                                    break
                                }
                            }
                            if (gainsValid) {
                                resultEqualizerGain = equalizerGainBuffer
                            }
                        }
                    }

                    // Send the result
                    if (resultEqualizerGain != null) {
                        resultSent = true

                        val result = Intent()
                        result.putExtra("gains", resultEqualizerGain)
                        setResult(Activity.RESULT_OK, result)
                        finish()
                        return@addOnSuccessListener
                    }
                }

                // No valid barcode was found
                onNotFoundAction?.invoke()
            }
            .addOnCompleteListener { onCompleteAction?.invoke() }
    }

    /**
     * Callable so it can be passed straight to scanImage as the not-found action.
     */
    class NotFoundDialog(val activity: ForgeEqualizerQRScanActivity) : () -> Unit {
        override fun invoke() {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.load_from_photo_library)
            builder.setMessage(R.string.load_photo_qr_not_found)
            // Clearing resultSent on OK lets a later scan send a result.
            builder.setPositiveButton(R.string.ok) { _, _ -> activity.resultSent = false }
            builder.show()
        }
    }

    fun bindCameraUseCases() {
        // Binding to this activity's lifecycle lets CameraX start and stop the camera with the
        // screen.
        cameraProvider?.also { cameraProvider ->
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, cameraPreview, cameraImageAnalysis)
        }
    }

    // region Life cycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forge_equalizer_qr_scan)

        // Initialize
        device = (application as App).forgeDevice ?: run {
            finish()
            return
        }
        device.addListener(deviceListener)
        findViewById<View>(R.id.goBackButton).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        previewView = findViewById(R.id.previewView)
        codeEditText = findViewById(R.id.codeEditText)
        findViewById<View>(R.id.enterCodeButton).setOnClickListener(ForgeEqualizerQRScanClickListener(this, 0))

        // Bind listeners
        findViewById<View>(R.id.toggleLightBulbButton).setOnClickListener {
            // Does nothing before the camera is bound or while the torch state is unknown;
            // otherwise it flips the torch.
            val camera = camera ?: return@setOnClickListener
            val torchState = camera.cameraInfo.torchState.value ?: return@setOnClickListener
            camera.cameraControl.enableTorch(torchState == TorchState.OFF)
        }
        findViewById<View>(R.id.loadPhotoButton).setOnClickListener {
            scanResultLauncher.launch(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
        }

        // Request permissions
        val requiredPermissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            arrayOf(Manifest.permission.CAMERA)
        }
        if (requiredPermissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            startCamera()
        } else {
            var permissionsToRequest = arrayOf<String>()
            // Only permissions that are still missing are requested, under request code 1.
            for (permission in requiredPermissions.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }) {
                permissionsToRequest += permission
            }
            if (permissionsToRequest.isNotEmpty()) {
                ActivityCompat.requestPermissions(this, permissionsToRequest, 1)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::device.isInitialized) {
            device.removeListener(deviceListener)
        }
    }

    // endregion

    // region Permissions listener

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1 -> {
                // Rechecks every required permission instead of reading grantResults; if any is
                // still denied, the camera never starts, but picking a photo still works.
                val requiredPermissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    arrayOf(Manifest.permission.CAMERA)
                }
                if (requiredPermissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
                    startCamera()
                }
                return
            }
        }
    }

    // endregion

    override fun onResume() {
        super.onResume()
        // Allows a new scan result each time the screen returns to the foreground.
        resultSent = false
    }

}
