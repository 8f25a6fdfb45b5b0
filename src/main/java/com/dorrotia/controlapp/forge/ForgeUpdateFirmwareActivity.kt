/*
 * Shows the firmware update screen for the device held by the App, starts the update and reports
 * how it is going. onCreate loads the versions, release info and battery levels, subscribes to the
 * firmware publication stream and binds the views. startUpdate runs a FirmwareRequest through
 * GaiaClient's request manager, using a picked file URI or bytes as the source, or else launches
 * DownloadFirmwareCoroutine. The upload stage of the publication stream moves the progress bar,
 * confirmation stages are answered with MultipointCommands, and the end stage calls showProgress.
 * The flags inProgress, progressFinished and done decide every visibility that refreshUi sets, and
 * onDestroy detaches the listeners and cancels the coroutine scope.
 */
package com.dorrotia.controlapp.forge

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import app.forge.DownloadFirmwareCoroutine
import app.forge.ForgeUpdateFirmwareClickListener
import app.forge.rotorSpinCoroutine
import app.tasks.BaseActivity
import command.FirmwareRequest
import command.MultipointCommand
import app.devices.DeviceStore
import fota.ConfirmationType
import fota.FirmwareError
import fota.FirmwareSource
import fota.ProgressStage
import fota.TransferProgress
import gaia.GaiaClient
import listener.UpgradeListener
import request.RequestListener
import handlers.ViewClickListener
import upgrade.CompletionState
import upgrade.ConfirmMode
import app.file.AppUtils
import com.dorrotia.controlapp.App
import com.dorrotia.controlapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlin.coroutines.CoroutineContext
import kotlin.math.round

class ForgeUpdateFirmwareActivity : BaseActivity(), CoroutineScope {

    /**
     * MainScope dispatches on the main thread; because coroutineContext delegates to it, every
     * bare launch in this class joins this scope and is cancelled together in onDestroy.
     */
    private val coroutineScope: CoroutineScope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    lateinit var budImageView: ImageView
    lateinit var rotorGroup: View
    lateinit var rotorImageView: ImageView
    lateinit var infoGroup: View
    lateinit var availabilityTextView: TextView
    lateinit var durationTextView: TextView
    lateinit var currentVersionTextView: TextView
    lateinit var latestVersionTextView: TextView
    lateinit var releaseTimeTextView: TextView
    lateinit var releaseNotesTextView: TextView
    lateinit var ensureConnectionTextView: TextView
    lateinit var ensureBatteryTextView: TextView
    lateinit var progressGroup: View
    lateinit var progressBarBackgroundView: View
    lateinit var progressBarView: View
    lateinit var progressTextView: TextView
    lateinit var progressMessageTextView: TextView
    lateinit var buttonGroup: View
    lateinit var startButton: View
    lateinit var doneButton: View
    lateinit var doneButtonTitleTextView: TextView
    lateinit var goBackButton: View

    /**
     * Read from the "updateAvailable" intent extra; it gates the start button and most of the info
     * texts.
     */
    var updateAvailable = false
    lateinit var device: EqualizerController
    lateinit var currentVersion: String
    lateinit var latestVersion: String
    var releaseTime: String? = null
    var releaseNotes: String? = null
    var batteryOk = false
    var connectionOk = false
    /**
     * Set only by startUpdate and never cleared here; while true, device state changes no longer
     * close the screen and the file picker is not offered.
     */
    var inProgress = false
    /**
     * Set by showProgress once a terminal outcome arrives; it hides the rotor and brings back the
     * buttons.
     */
    var progressFinished = false
    var done = false
    /**
     * Fraction from 0.0 to 1.0, not a percentage; updateProgressBar multiplies it by the bar width
     * and by 100 for the label.
     */
    var progress = 0.0
    var progressMessage: String? = null
    var busy = false
    var rotorAngle = INITIAL_ROTOR_ANGLE
    val defaultRotorAngle = DEFAULT_ROTOR_ANGLE
    /**
     * Set by onSelectFile; startUpdate prefers it over firmwareBytes when building the
     * FirmwareSource.
     */
    var firmwareUri: Uri? = null
    var firmwareBytes: ByteArray? = null

    // Ten quick taps on the bud image open a file picker for a local firmware file.
    @SuppressLint("ClickableViewAccessibility")
    val touchListener = object: View.OnTouchListener {

        var tapCount = 0
        var lastTapTime = 0L
        var downTime = 0L
        val tapTimeout = ViewConfiguration.getTapTimeout()
        val doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout()

        // Returns true for every event, so the bud image consumes all touches. ACTION_DOWN stores
        // the press time. On ACTION_UP a tap extends the streak only if it lands within
        // doubleTapTimeout of the previous tap; otherwise it restarts at 1.
        override fun onTouch(v: View?, event: MotionEvent) = true.also {
            val time = System.currentTimeMillis()
            if (event.action == MotionEvent.ACTION_DOWN) {
                downTime = time
            }
            else if (event.action == MotionEvent.ACTION_UP) {
                // A press held longer than tapTimeout is not a tap, so the streak is dropped
                // before counting this release as a fresh first tap.
                if (time > downTime + tapTimeout) {
                    tapCount = 0
                    lastTapTime = 0L
                }
                tapCount = if (tapCount > 0 && time < lastTapTime + doubleTapTimeout) tapCount + 1 else 1
                lastTapTime = time
                // Tests for exactly 10, so taps 11, 12 and so on in the same streak do not open
                // the picker again.
                if (tapCount == 10 && !inProgress) {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "*/*"
                    filePicker.launch(intent)
                }
            }
        }
    }

    /**
     * Registered as a field initializer so that registration happens before the activity starts,
     * as the AndroidX result API requires.
     */
    private val filePicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        this::onSelectFile
    )

    /**
     * Any STATE_CHANGED event closes the screen, except while an update is running; from then on
     * the transfer keeps the screen open.
     */
    private val deviceListener = object: EqualizerController.EventListener {
        override fun onEvent(event: EqualizerController.ControllerEvent) {
            if (event == EqualizerController.ControllerEvent.STATE_CHANGED) {
                if (!inProgress) {
                    finish()
                }
            }
        }
    }

    private val publicationListener = object: UpgradeListener {

        override fun onError(type: FirmwareError) {
        }

        // An aborted transfer shows the same message as a failed end or a failed request, with
        // done = false so the button reads "go back".
        override fun onAborted() {
            showProgress(getString(R.string.instruction_forge_update_firmware_progress_4), done = false)
        }

        override fun onProgress(progress: TransferProgress) {
            when (progress.stage) {
                ProgressStage.UPLOAD_PROGRESS -> {
                    // Turns the percentage into a fraction, e.g. 42.0 becomes 0.42. The bar is
                    // updated only when the value grows, so a repeated or lower report never moves
                    // it backwards.
                    val value = progress.percent / 100
                    if (value > this@ForgeUpdateFirmwareActivity.progress) {
                        this@ForgeUpdateFirmwareActivity.progress = value
                        updateProgressBar()
                    }
                }
                ProgressStage.CONFIRMATION -> {
                    // TRANSFER_COMPLETE is answered with INTERACTIVE_COMMIT, while COMMIT and
                    // IN_PROGRESS are answered with CONFIRM. Other confirmation types get no
                    // reply. Each `!!` is reached only after the when has matched a non-null
                    // constant.
                    when (progress.confirmation) {
                        ConfirmationType.TRANSFER_COMPLETE -> {
                            sendConfirmation(
                                confirmation = progress.confirmation!!,
                                mode = ConfirmMode.INTERACTIVE_COMMIT
                            )
                        }
                        ConfirmationType.COMMIT -> {
                            sendConfirmation(
                                confirmation = progress.confirmation!!,
                                mode = ConfirmMode.CONFIRM
                            )
                        }
                        ConfirmationType.IN_PROGRESS -> {
                            sendConfirmation(
                                confirmation = progress.confirmation!!,
                                mode = ConfirmMode.CONFIRM
                            )
                        }
                        else -> {}
                    }
                }
                ProgressStage.END -> {
                    when (progress.completion) {
                        CompletionState.COMPLETE -> {
                            // Clears the stored state for this address, which onCreate read the
                            // latest version and release info from, before reporting success with
                            // done = true.
                            DeviceStore(this@ForgeUpdateFirmwareActivity).setDeviceState(device.address, null)
                            showProgress(
                                getString(R.string.instruction_forge_update_firmware_progress_2),
                                done = true
                            )
                        }
                        else -> {
                            showProgress(
                                getString(R.string.instruction_forge_update_firmware_progress_4),
                                done = false
                            )
                        }
                    }
                }
                else -> {}
            }
        }

        // Sends the reply through the same request manager as the firmware request, with results
        // going to requestCallback. It throws a RuntimeException if GaiaClient.instance has not
        // been set up.
        private fun sendConfirmation(confirmation: ConfirmationType, mode: ConfirmMode) {
            val request = MultipointCommand(confirmation, mode, this@ForgeUpdateFirmwareActivity.requestCallback)
            val service = GaiaClient.instance
                ?: throw RuntimeException("GaiaClientService.getRequestManager: must call GaiaClientService.prepare() first")
            service.requestManager.execute(applicationContext, request)
        }

    }

    /**
     * Shared by the firmware request and every confirmation command. Only a failure changes the
     * screen; started and cancelled are ignored.
     */
    private val requestCallback = object: RequestListener<Void> {

        override fun onRequestStarted(request: Void?) {
        }

        override fun onRequestCancelled(request: Void?) {
        }

        override fun onRequestFailed(request: Void?) {
            showProgress(getString(R.string.instruction_forge_update_firmware_progress_4), done = false)
        }

    }

    /**
     * Marks the flow as finished and clears busy. The refreshUi call then hides the rotor and
     * shows the button group and done button again, labelled by done.
     */
    fun showProgress(message: String, done: Boolean) {
        this.progressFinished = true
        this.done = done
        this.progressMessage = message
        this.busy = false
        refreshUi()
    }

    /**
     * Does nothing unless connectionOk is true, and connectionOk is computed only in refreshUi, so
     * refreshUi must have run first. A file picked while no update is available is therefore
     * ignored.
     */
    fun startUpdate() {
        if (connectionOk) {
            goBackButton.visibility = View.GONE
            // inProgress has to be set before refreshUi so that the call swaps the info group for
            // the progress group. The back button is hidden directly because refreshUi never
            // touches it.
            inProgress = true
            refreshUi()
            busy = true
            launch {
                rotorSpinCoroutine(this@ForgeUpdateFirmwareActivity)
            }
            val uri = firmwareUri
            // Source priority: the picked URI first, then firmwareBytes; null only when neither is
            // present.
            val source = uri?.let {
                FirmwareSource(it)
            } ?: firmwareBytes?.let {
                FirmwareSource(it)
            }
            if (source == null) {
                // With no local source, the download runs on the IO dispatcher as a child of this
                // scope, and this method returns without issuing a FirmwareRequest itself.
                launch(context = Dispatchers.IO) {
                    DownloadFirmwareCoroutine(this@ForgeUpdateFirmwareActivity).invoke(this)
                }
                return
            }
            val request = FirmwareRequest(source, requestCallback)
            val service = GaiaClient.instance
                ?: throw RuntimeException("GaiaClientService.getRequestManager: must call GaiaClientService.prepare() first")
            service.requestManager.execute(applicationContext, request)
        }
    }

    fun refreshUi() {
        // Derived on every call: an update must be available and both buds must have passed the
        // battery check in onCreate.
        connectionOk = updateAvailable && batteryOk
        // For example, before start the info and buttons show while progress is hidden; during the
        // transfer the buttons hide; after showProgress the rotor hides and the buttons return.
        rotorGroup.visibility = if (connectionOk && !progressFinished) View.VISIBLE else View.GONE
        infoGroup.visibility = if (!inProgress) View.VISIBLE else View.GONE
        availabilityTextView.setText(
            if (updateAvailable) R.string.instruction_forge_update_firmware_info_1_1
            else R.string.instruction_forge_update_firmware_info_1_2
        )
        durationTextView.visibility = if (updateAvailable) View.VISIBLE else View.GONE
        currentVersionTextView.text = getString(
            R.string.instruction_forge_update_firmware_info_2_2, currentVersion
        )
        latestVersionTextView.visibility = if (updateAvailable) View.VISIBLE else View.GONE
        latestVersionTextView.text = getString(
            R.string.instruction_forge_update_firmware_info_2_3, latestVersion
        )
        releaseTimeTextView.visibility = if (updateAvailable && releaseTime != null)
            View.VISIBLE else View.GONE
        // The text is set even when releaseTime is null; only the visibility check above keeps
        // that text off screen.
        releaseTimeTextView.text = getString(
            R.string.instruction_forge_update_firmware_info_2_4, releaseTime
        )
        releaseNotesTextView.visibility = if (updateAvailable && releaseNotes != null)
            View.VISIBLE else View.GONE
        releaseNotesTextView.text = getString(
            R.string.instruction_forge_update_firmware_info_2_5, releaseNotes
        )
        ensureConnectionTextView.visibility = if (connectionOk) View.VISIBLE else View.GONE
        // Inverse of batteryOk: the battery warning shows only when the check failed.
        ensureBatteryTextView.visibility = if (batteryOk) View.GONE else View.VISIBLE
        progressGroup.visibility = if (inProgress) View.VISIBLE else View.GONE
        updateProgressBar()
        progressMessageTextView.text = progressMessage ?:
            getString(R.string.instruction_forge_update_firmware_progress_1)
        buttonGroup.visibility = if (inProgress && !progressFinished) View.GONE else View.VISIBLE
        startButton.visibility = if (updateAvailable && !inProgress) View.VISIBLE else View.GONE
        // The button stays visible but is dimmed to half opacity when the conditions fail;
        // startUpdate itself ignores calls in that state.
        startButton.alpha = if (connectionOk) 1.0f else 0.5f
        doneButton.visibility = if (inProgress && !progressFinished) View.GONE else View.VISIBLE
        doneButtonTitleTextView.text = getString(
            if (done) R.string.done else R.string.go_back
        )
    }

    @SuppressLint("SetTextI18n")
    fun updateProgressBar() {
        // Takes the background's measured width, so before layout the width is 0 and the bar stays
        // empty. With an 800 px background and progress 0.42, the bar gets 336 px and the label
        // reads "42%".
        val width = progressBarBackgroundView.width
        val layoutParams = progressBarView.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.width = (width * progress).toInt()
        progressBarView.layoutParams = layoutParams
        progressTextView.text = "${round(progress * 100).toInt()}%"
    }

    fun updateRotorMatrix() {
        // Scales the drawable uniformly so its intrinsic width fills the view, e.g. a 300 px view
        // and a 150 px drawable give a scale of 2. It then rotates by rotorAngle degrees about the
        // view's centre.
        val matrix = Matrix()
        val widthScale = rotorImageView.width / rotorImageView.drawable.intrinsicWidth.toFloat()
        matrix.postScale(widthScale, widthScale)
        matrix.postRotate(rotorAngle, rotorImageView.width / 2f, rotorImageView.height / 2f)
        rotorImageView.imageMatrix = matrix
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forge_update_firmware)
        updateAvailable = intent.getBooleanExtra("updateAvailable", false)
        // Without a device the activity finishes and returns before any view is bound, which is
        // why onDestroy checks device initialization.
        device = (application as App).forgeDevice ?: run {
            finish()
            return
        }
        device.addListener(deviceListener)
        currentVersion = device.firmwareVersion ?: ""
        val deviceState = DeviceStore(this).getDeviceState(device.address)
        // Release info comes from the stored state's "Left" fields; a missing state leaves an
        // empty version and null time and notes.
        latestVersion = deviceState?.codeLeft ?: ""
        releaseTime = deviceState?.timeLeft
        releaseNotes = deviceState?.notesLeft
        // Uses the lower of the two bud levels, with a missing level counting as 0. For example,
        // left 80 and right 45 gives 45, which fails the 50 threshold, and an unknown right level
        // always fails.
        batteryOk = minOf(
            device.getBatteryLevel(EqualizerController.EarPart.LEFT) ?: 0,
            device.getBatteryLevel(EqualizerController.EarPart.RIGHT) ?: 0,
        ) >= 50
        GaiaClient.getPublicationManager().subscribe(publicationListener)
        goBackButton = findViewById(R.id.goBackButton)
        goBackButton.setOnClickListener(ForgeUpdateFirmwareClickListener(this, 0))
        budImageView = findViewById(R.id.budImageView)
        budImageView.setImageDrawable(
            AppUtils.getDrawableOrNull(
                this, when (device.model) {
                    EqualizerController.DeviceModel.LOW_LEVEL_BLACK -> R.drawable.forg_drawable_bkmp
                    EqualizerController.DeviceModel.HIGH_LEVEL_BLACK -> R.drawable.forg_drawable_black
                    EqualizerController.DeviceModel.HIGH_LEVEL_WHITE -> R.drawable.forg_drawable_white
                    EqualizerController.DeviceModel.HIGH_LEVEL_RED -> R.drawable.forg_drawable_red
                    EqualizerController.DeviceModel.HIGH_LEVEL_BLUE -> R.drawable.forg_drawable_blue
                    else -> null
                }
            )
        )
        budImageView.setOnTouchListener(touchListener)
        rotorGroup = findViewById(R.id.rotorGroup)
        rotorImageView = findViewById(R.id.rotorImageView)
        // The MATRIX scale type is needed for the imageMatrix set in updateRotorMatrix to take
        // effect.
        rotorImageView.scaleType = ImageView.ScaleType.MATRIX
        infoGroup = findViewById(R.id.infoGroup)
        availabilityTextView = findViewById(R.id.availabilityTextView)
        durationTextView = findViewById(R.id.durationTextView)
        currentVersionTextView = findViewById(R.id.currentVersionTextView)
        latestVersionTextView = findViewById(R.id.latestVersionTextView)
        releaseTimeTextView = findViewById(R.id.releaseTimeTextView)
        releaseNotesTextView = findViewById(R.id.releaseNotesTextView)
        ensureConnectionTextView = findViewById(R.id.ensureConnectionTextView)
        ensureBatteryTextView = findViewById(R.id.ensureBatteryTextView)
        progressGroup = findViewById(R.id.progressGroup)
        progressBarBackgroundView = findViewById(R.id.progressBarBackgroundView)
        progressBarView = findViewById(R.id.progressBarView)
        progressTextView = findViewById(R.id.progressTextView)
        progressMessageTextView = findViewById(R.id.progressMessageTextView)
        buttonGroup = findViewById(R.id.buttonGroup)
        startButton = findViewById(R.id.startButton)
        startButton.setOnClickListener(ViewClickListener(17, this))
        doneButton = findViewById(R.id.doneButton)
        doneButtonTitleTextView = findViewById(R.id.doneButtonTitleTextView)
        doneButton.setOnClickListener(ForgeUpdateFirmwareClickListener(this, 1))
        // Every lateinit view is assigned above, because refreshUi touches all of them.
        refreshUi()
        launch {
            // yield re-dispatches on the main thread, so the matrix is computed after onCreate has
            // returned rather than inside it.
            yield()
            updateRotorMatrix()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // onCreate may have returned before the device was assigned, so the listener is removed
        // only when it exists. The publication subscription is dropped unconditionally.
        if (::device.isInitialized) {
            device.removeListener(deviceListener)
        }
        GaiaClient.getPublicationManager().unsubscribe(publicationListener)
        // Cancelling the scope also stops the rotor spin and any download launched from
        // startUpdate, since both are children of it.
        coroutineScope.cancel()
    }

    private fun onSelectFile(result: ActivityResult) {
        // Ignores cancelled pickers, results with no URI and results arriving after an update has
        // started; otherwise the URI becomes the preferred source and the update begins at once.
        if (result.resultCode == RESULT_OK && !inProgress) {
            result.data?.data?.let {
                firmwareUri = it
                startUpdate()
            }
        }
    }

    companion object {

        private const val INITIAL_ROTOR_ANGLE = 0f
        private const val DEFAULT_ROTOR_ANGLE = -1f

    }

}
