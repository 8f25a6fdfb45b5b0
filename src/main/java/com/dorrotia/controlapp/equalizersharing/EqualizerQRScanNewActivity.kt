/*
 * Scans a QR code with the back camera, using a CameraX preview and an ML Kit analyser, to import
 * an equalizer setting that it hands back to the caller through setResult. The caller passes the
 * band count, per-band minimum and maximum gains and a ThemeColor ordinal. onCreate wires the
 * buttons and starts the camera once the needed permissions are held, either directly or after
 * onRequestPermissionsResult. scanBarcodes accepts a share code or a list of gains, sets
 * resultReturned so that only one result is delivered, and finishes the activity.
 */
package com.dorrotia.controlapp.equalizersharing

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.callback.MultiDispatchListener
import app.tasks.DispatchTask
import com.google.android.gms.tasks.TaskExecutors
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.ui.CameraMaskView
import listeners.CodeSubmitClickListener
import listeners.EqualizerEventDispatcher
import listeners.TorchClickListener
import ui.dialogs.ThemeColor

class EqualizerQRScanNewActivity : app.tasks.BaseActivity() {
	companion object {
		const val DEFAULT_VALUE = 0
	}

	lateinit var cameraPreview: Preview
	lateinit var cameraSelector: CameraSelector
	lateinit var cameraImageAnalysis: ImageAnalysis
	var cameraProvider: ProcessCameraProvider? = null
	var camera: Camera? = null
	/**
	 * Only the first bandCount of the ten parsed gains are filled and checked; the rest stay 0.
	 */
	var bandCount = 0
	/**
	 * Both gain arrays need at least bandCount entries; a missing extra becomes an empty array,
	 * and indexing it throws, which the scan loop does not catch.
	 */
	lateinit var minimumGains: DoubleArray
	lateinit var maximumGains: DoubleArray
	lateinit var flavor: ThemeColor
	/**
	 * Stops a later frame from setting a second result after one has been accepted; onResume
	 * clears it.
	 */
	var resultReturned = false
	lateinit var previewView: PreviewView
	lateinit var codeEditText: EditText
	val scanLauncher =
		registerForActivityResult(ActivityResultContracts.StartActivityForResult(), EqualizerEventDispatcher(DEFAULT_VALUE, this))

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_equalizer_qr_scan_new)
		bandCount = intent.getIntExtra("bandCount", DEFAULT_VALUE)
		minimumGains = intent.getDoubleArrayExtra("minimumGains") ?: doubleArrayOf()
		maximumGains = intent.getDoubleArrayExtra("maximumGains") ?: doubleArrayOf()
		// The extra is an ordinal of ThemeColor; the -1 default indexes out of range, so callers
		// must pass it.
		flavor = ThemeColor.values()[intent.getIntExtra("flavor", -1)]
		findViewById<View>(R.id.goBackButton).setOnClickListener(TorchClickListener(this, DEFAULT_VALUE))
		previewView = findViewById(R.id.previewView)
		findViewById<CameraMaskView>(R.id.maskView).flavor = flavor
		codeEditText = findViewById(R.id.codeEditText)
		findViewById<View>(R.id.enterCodeButton).apply {
			setBackgroundResource(
				when (flavor) {
					ThemeColor.AERO2 -> R.drawable.rounded_rectangle_10_aero2
					ThemeColor.VOCA -> R.drawable.rounded_rectangle_10
				}
			)
			setOnClickListener(CodeSubmitClickListener(this@EqualizerQRScanNewActivity, DEFAULT_VALUE))
		}
		findViewById<ImageButton>(R.id.toggleLightBulbButton).apply {
			setImageResource(
				when (flavor) {
					ThemeColor.AERO2 -> R.drawable.ic_light_bulb_aero2
					ThemeColor.VOCA -> R.drawable.ic_light_bulb
				}
			)
			setOnClickListener(TorchClickListener(this@EqualizerQRScanNewActivity, 1))
		}
		findViewById<View>(R.id.loadPhotoButton).setOnClickListener(
			CodeSubmitClickListener(
				this,
				1
			)
		)
		// Below API 30, storage write permission is required along with the camera.
		val manifestPermissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		} else {
			arrayOf(Manifest.permission.CAMERA)
		}
		// With every permission granted the camera starts at once; otherwise only the missing ones
		// are requested, using code 1, which onRequestPermissionsResult matches.
		if (manifestPermissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) startCamera()
		else {
			val permissions = mutableListOf<String>()
			val allPermissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
				arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			} else {
				arrayOf(Manifest.permission.CAMERA)
			}
			allPermissions.forEach {
				if (ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED)
					permissions.add(it)
			}
			if (permissions.isNotEmpty()) ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 1)
		}
	}

	override fun onResume() {
		super.onResume()
		resultReturned = false
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		when (requestCode) {
			1 -> {
				val manifestPermissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
					arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				} else {
					arrayOf(Manifest.permission.CAMERA)
				}
				// This checks the live grants rather than grantResults; if any is still denied,
				// the camera does not start and no new request is made.
				if (manifestPermissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) startCamera()
			}
		}
	}

	@SuppressLint("UnsafeOptInUsageError")
	fun startCamera() {
		val scanner = BarcodeScanning.getClient(
			BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
		)
		// The listener gets the provider future and runs on the main thread once the future
		// completes.
		ProcessCameraProvider.getInstance(this).apply {
			addListener(
				DispatchTask(this@EqualizerQRScanNewActivity, 26, this),
				ContextCompat.getMainExecutor(this@EqualizerQRScanNewActivity)
			)
		}
		cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
		cameraPreview = Preview.Builder().build().apply {
			setSurfaceProvider(previewView.surfaceProvider)
		}
		cameraImageAnalysis = ImageAnalysis.Builder()
			.setTargetAspectRatio(AspectRatio.RATIO_16_9)
			.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
		cameraImageAnalysis.setAnalyzer(
			ContextCompat.getMainExecutor(this),
			MultiDispatchListener(this, 15, scanner)
		)
	}

	fun scanBarcodes(
		scanner: BarcodeScanner,
		image_f: InputImage,
		onNoQr: (() -> Unit)?,
		onDone: (() -> Unit)?
	) {
		// Runs on the main thread. onNoQr runs only while resultReturned is false and no barcode
		// in the list matched, an empty list included; a failed scan goes to
		// EqualizerEventDispatcher with onDone.
		scanner.process(image_f).addOnSuccessListener(TaskExecutors.MAIN_THREAD) { barcodeList ->
			if (!resultReturned) {
				// Stops at the first barcode that yields a share code or a valid set of gains
				if (barcodeList.any { barcode ->
						barcode.rawValue.let {
							if (it == null) {
								return@any false
							}
							// For example, "xround-eq:2:AB12" gives three parts and returns
							// "AB12", while "xround-eq:2:a:b" splits into four and falls through.
							it.split(":").toTypedArray().let { components ->
								if (components.size == 3 &&
									components[0] == "xround-eq" &&
									components[1] == "2"
								) {
									resultReturned = true
									val intent =
										Intent()
									intent.putExtra("shareCode", components[2])
									setResult(RESULT_OK, intent)
									finish()
									return@any true
								}
							}
							// For example, "xround-eq:1:0,2,-3,0,0,0,0,0,0,0" with bandCount 3
							// gives bytes 0, 2, -3 and then zeros; there must be exactly ten comma
							// parts, whatever bandCount is.
							val gains: ByteArray? =
								it.split(":").toTypedArray().let { components_colon ->
									if (components_colon.size == 3 && components_colon[0] == "xround-eq" && components_colon[1] == "1") {
										components_colon[2].split(",").toTypedArray()
											.let { components_comma ->
												if (components_comma.size == 10) {
													// takeIf returns the array when the block yields
													// true and null when any band fails.
													ByteArray(10).takeIf { bandGains ->
														for (i in 0 until bandCount) {
															try {
																// toByte accepts only -128 to 127; anything outside
																// that range, or not a number, throws
																// NumberFormatException and rejects the code.
																bandGains[i] =
																	components_comma[i].toByte()

																// consider minimum and maximum values
																if (bandGains[i] < minimumGains[i]) return@takeIf false
																// Both bounds are inclusive; a gain equal to its
																// minimum or maximum is accepted.
																if (bandGains[i] > maximumGains[i]) return@takeIf false
															} catch (exception: NumberFormatException) {
																/*
																 * The pattern was matched but not every equalizer gain was valid.
																 */
																return@takeIf false
															}
														}
														true
													}
												} else null
											}
									} else null
								}
							gains?.let {
								resultReturned = true
								val intent =
									Intent()
								// The whole ten-byte array is returned, including the unused bands
								// past bandCount.
								intent.putExtra("gains", gains)
								setResult(RESULT_OK, intent)
								finish()
								return@any true
							}
							// This barcode gave nothing usable, so any moves on to the next one in
							// the list.
							return@any false
						}
					}
				) {
				} else onNoQr?.invoke()
			}
		}.addOnFailureListener(TaskExecutors.MAIN_THREAD, EqualizerEventDispatcher(1, onDone))
			// A scanned frame is closed too, found or not, so that the camera sends the next one.
			.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { onDone?.invoke() }
	}

	fun bindCameraUseCases() {
		cameraProvider?.let {
			// This reads the use cases that startCamera sets, so it must run after startCamera;
			// until cameraProvider is set, it does nothing.
			camera = it.bindToLifecycle(this, cameraSelector, cameraPreview, cameraImageAnalysis)
		}
	}
}
