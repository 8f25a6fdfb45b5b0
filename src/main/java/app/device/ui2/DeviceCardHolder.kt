/*
 * Renders one device card in a RecyclerView and keeps it in step with a BatteryPanel item. bind
 * stores the item and may press the connect button itself; onAttach hooks the panel's connection
 * and battery callbacks, and onDetach unhooks them. A connection change runs updateConnection,
 * which animates the card between a short and a tall layout through Property objects that rewrite
 * layout margins and sizes. A battery change runs updateBatteries, which redraws levels and then
 * fades each part in or out. All of these share the device field, the reconnecting and reconnected
 * flags and the animator fields, and bind must run first because they dereference device with !!.
 */
package app.device.ui2

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Property
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.devices.DeviceStore
import app.file.AppUtils
import app.forge2.LorvevelDeviceSession
import app.forge2.ReadFirmwareVersionCoroutine
import com.airbnb.lottie.LottieAnimationView
import com.dorrotia.controlapp.R
import devicelist.BaseItem
import devicelist.BaseViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ui.dialogs.DebouncedTrigger

/**
 * The holder is a Property target as well as a view holder. The ObjectAnimators in
 * updateConnection pass this holder as obj to the Property objects declared at the end, so the
 * animated state lives in its fields and in its views' layout params.
 */
class DeviceCardHolder(view: View, flasher: DebouncedTrigger) : BaseViewHolder(view, flasher) {
    /**
     * Main-thread handler. onRecycle removes every callback and message posted to it, including
     * the delayed ConnectionCheck from updateConnection.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Set by bind and set back to null in onRecycle. The callbacks and the update methods read it
     * with !!, so they may only run while an item is bound.
     */
    var device: BatteryPanel? = null
    /**
     * Blocks further connect clicks in onButtonClick, keeps the Lottie view playing and the
     * connect button hidden. updateConnection clears it on the connected state, on state 3 or 4,
     * and onRecycle clears it too.
     */
    var reconnecting = false
    /**
     * Set once an attempt reaches the connected state; in this class only onRecycle clears it.
     */
    var reconnected = false
    var openedAfterConnect = false
    /**
     * Fade for rootView, created in onAttach. Unlike the other animators it is not ended there,
     * and only onDetach cancels it.
     */
    private var alphaAnimator: Animator? = null
    /**
     * Expand or collapse set built by updateConnection; it is cancelled and replaced on each
     * connection change.
     */
    private var animatorSet: AnimatorSet? = null
    private var editAlphaAnimator: Animator? = null

    /**
     * Last tint written by stateColorProperty. Its getter hands this value to the ARGB animator as
     * the start value, so before the first animation the start is 0, which is transparent black.
     */
    private var stateColor = 0
    /**
     * Same role as stateColor, for the name text through nameColorPropertyY.
     */
    private var nameColor = 0

    /**
     * rootViewHeightProperty casts this view's params to RecyclerView.LayoutParams, so the view
     * must be laid out directly in the RecyclerView or that cast throws.
     */
    val rootView: View = view.findViewById(R.id.rootView)
    /**
     * This view and the other views resized below (state image, state text, name, left, right and
     * box images) must sit in a ConstraintLayout. readLayoutParam and updateLayoutParams cast
     * their params to ConstraintLayout.LayoutParams.
     */
    private val frameImageView: ImageView = view.findViewById(R.id.frameImageView)
    private val stateImageView: ImageView = view.findViewById(R.id.stateImageView)
    private val stateTextView: TextView = view.findViewById(R.id.stateTextView)
    /**
     * Lottie view shown and played while a connect attempt runs; hideMochi stops and hides it.
     */
    val mochiView: LottieAnimationView = view.findViewById(R.id.mochiView)
    val nameTextView: TextView = view.findViewById(R.id.nameTextView)
    private val editNameButton: ImageButton = view.findViewById(R.id.editNameButton)
    private val leftImageView: ImageView = view.findViewById(R.id.leftImageView)
    val rightImageView: ImageView = view.findViewById(R.id.rightImageView)
    private val boxImageView: ImageView = view.findViewById(R.id.boxImageView)
    /**
     * Each battery group is faded as a whole by updatePartVisibility, while onAttach resets the
     * text inside it to full alpha.
     */
    private val leftBatteryGroup: View = view.findViewById(R.id.leftBatteryGroup)
    private val leftBatteryTextView: TextView = view.findViewById(R.id.leftBatteryTextView)
    private val leftBatteryImageView: ImageView = view.findViewById(R.id.leftBatteryImageView)
    private val rightBatteryGroup: View = view.findViewById(R.id.rightBatteryGroup)
    private val rightBatteryTextView: TextView = view.findViewById(R.id.rightBatteryTextView)
    private val rightBatteryImageView: ImageView = view.findViewById(R.id.rightBatteryImageView)
    private val boxBatteryGroup: View = view.findViewById(R.id.boxBatteryGroup)
    private val boxBatteryTextView: TextView = view.findViewById(R.id.boxBatteryTextView)
    private val boxBatteryImageView: ImageView = view.findViewById(R.id.boxBatteryImageView)
    /**
     * Clicked by the user or by bind through callOnClick. Both paths go through onButtonClick,
     * which ignores the click while reconnecting.
     */
    val connectButton: View = view.findViewById(R.id.connectButton)

    /**
     * The frame, the edit button and the connect button share onButtonClick, which dispatches on
     * view id. The right earbud image gets its own ButtonClickHandler built with 0, while the
     * connect path builds one with 1 on each accepted click.
     */
    init {
        frameImageView.setOnClickListener { onButtonClick(it) }
        editNameButton.setOnClickListener { onButtonClick(it) }
        connectButton.setOnClickListener { onButtonClick(it) }
        rightImageView.setOnClickListener(ButtonClickHandler(this, 0))
    }

    /**
     * One animator per faded part, each cancelled and replaced on every updatePartVisibility call.
     */
    private var leftEarphoneAnimator: Animator? = null
    private var rightEarphoneAnimator: Animator? = null
    private var boxAnimator: Animator? = null
    private var leftBatteryImageAnimator: Animator? = null
    private var rightBatteryImageAnimator: Animator? = null
    private var boxBatteryImageAnimator: Animator? = null

    /**
     * The cast is unconditional, so this holder accepts only BatteryPanel items; any other
     * BaseItem throws ClassCastException.
     */
    override fun bind(item: BaseItem) {
        device = item as BatteryPanel
        onItemBound()
        // Auto-connect: if this card's device is the stored active device and is not connected
        // yet, the connect button is pressed in code, which takes the same path as a user tap.
        val address = DeviceStore(rootView.context).getActiveDeviceAddress()
        val connectedDevice = device!!.device
        // When the LE Audio check is true, the peer address from the channel plugin also counts as
        // a match, so either side of a pair stored as active starts the connection. Otherwise only
        // the item's own address is compared.
        val isTws = connectedDevice.channelPlugin.isLeAudioConnected(connectedDevice.bluetoothDevice)

        if (isTws) {
            if ((item.getAddress() == address || connectedDevice.channelPlugin.findPeerAddress(connectedDevice.bluetoothDevice) == address) && !device!!.isConnected) connectButton.callOnClick()
        } else {
            if (item.getAddress() == address && !device!!.isConnected) connectButton.callOnClick()
        }
    }

    override fun onAttach() {
        // The callbacks are assigned, not added, so the panel calls only the holder that attached
        // last. onDetach sets them back to null.
        device!!.onConnectionChanged = {
            updateConnection()
        }
        device!!.onBatteryChanged = {
            updateBatteries()
        }

        // refreshPending lives on the panel, not on the holder. The first attach for a panel sets
        // the card and its parts to alpha 0 and marks the panel, so the fades started below bring
        // them in. Later attaches, even in another holder, show the root at once at alpha 1.
        if (!device!!.refreshPending) {
            rootView.alpha = 0f
            editNameButton.alpha = 0f
            leftImageView.alpha = 0f
            rightImageView.alpha = 0f
            boxImageView.alpha = 0f
            leftBatteryGroup.alpha = 0f
            leftBatteryTextView.alpha = 1f
            rightBatteryGroup.alpha = 0f
            rightBatteryTextView.alpha = 1f
            boxBatteryGroup.alpha = 0f
            boxBatteryTextView.alpha = 1f
            device!!.refreshPending = true
        } else {
            rootView.alpha = 1f
        }

        // Started after the alpha reset above, so its recorded start value is the alpha just set
        // (0 on first attach, 1 afterwards).
        alphaAnimator = makeAlphaAnimator(rootView, true)
        // Both calls end in updatePartVisibility, so after them every part animator field holds a
        // freshly started animator.
        updateConnection()
        updateBatteries()

        // end() jumps each animator just started to its final value, so a card that is attached
        // again shows its settled layout instead of replaying the transition. The ended animators
        // are dropped, which leaves onDetach nothing to cancel for them. alphaAnimator is not
        // ended, so the root fade still plays.
        if (animatorSet != null && animatorSet!!.isStarted) {
            animatorSet!!.end()
            animatorSet = null
        }
        if (editAlphaAnimator != null && editAlphaAnimator!!.isStarted) {
            editAlphaAnimator!!.end()
            editAlphaAnimator = null
        }
        if (leftEarphoneAnimator != null && leftEarphoneAnimator!!.isStarted) {
            leftEarphoneAnimator!!.end()
            leftEarphoneAnimator = null
        }
        if (rightEarphoneAnimator != null && rightEarphoneAnimator!!.isStarted) {
            rightEarphoneAnimator!!.end()
            rightEarphoneAnimator = null
        }
        if (boxAnimator != null && boxAnimator!!.isStarted) {
            boxAnimator!!.end()
            boxAnimator = null
        }
        if (leftBatteryImageAnimator != null && leftBatteryImageAnimator!!.isStarted) {
            leftBatteryImageAnimator!!.end()
            leftBatteryImageAnimator = null
        }
        if (rightBatteryImageAnimator != null && rightBatteryImageAnimator!!.isStarted) {
            rightBatteryImageAnimator!!.end()
            rightBatteryImageAnimator = null
        }
        if (boxBatteryImageAnimator != null && boxBatteryImageAnimator!!.isStarted) {
            boxBatteryImageAnimator!!.end()
            boxBatteryImageAnimator = null
        }
    }

    /**
     * Nulling the callbacks first stops the panel from calling into a detached holder. cancel()
     * leaves each value where it stopped, and the next onAttach rebuilds the set and the part
     * animators anyway.
     */
    override fun onDetach() {
        device!!.onConnectionChanged = null
        device!!.onBatteryChanged = null

        if (alphaAnimator != null) {
            alphaAnimator!!.cancel()
            alphaAnimator = null
        }
        if (animatorSet != null) {
            animatorSet!!.cancel()
            animatorSet = null
        }
        if (editAlphaAnimator != null) {
            editAlphaAnimator!!.cancel()
            editAlphaAnimator = null
        }
        if (leftEarphoneAnimator != null) {
            leftEarphoneAnimator!!.cancel()
            leftEarphoneAnimator = null
        }
        if (rightEarphoneAnimator != null) {
            rightEarphoneAnimator!!.cancel()
            rightEarphoneAnimator = null
        }
        if (boxAnimator != null) {
            boxAnimator!!.cancel()
            boxAnimator = null
        }
        if (leftBatteryImageAnimator != null) {
            leftBatteryImageAnimator!!.cancel()
            leftBatteryImageAnimator = null
        }
        if (rightBatteryImageAnimator != null) {
            rightBatteryImageAnimator!!.cancel()
            rightBatteryImageAnimator = null
        }
        if (boxBatteryImageAnimator != null) {
            boxBatteryImageAnimator!!.cancel()
            boxBatteryImageAnimator = null
        }
    }

    /**
     * Resets per-device state so the holder can be bound to another panel. Removing all handler
     * callbacks drops any pending ConnectionCheck posted for the previous device, and device is
     * cleared last because hideMochi and the steps before it still run with it set.
     */
    override fun onRecycle() {
        onItemUnbound()
        reconnecting = false
        reconnected = false
        handler.removeCallbacksAndMessages(null)
        hideMochi()
        device = null
    }

    private var batteryVisible = false

    /**
     * Stores the flag that batteryIcon receives for every part and redraws at once, so a device
     * must be bound when this is called.
     */
    override fun setBatteryVisible(visible: Boolean) {
        batteryVisible = visible
        updateBatteries()
    }

    /**
     * While reconnecting, clicks on the connect button are dropped so a second attempt cannot
     * start. The rename dialog opens from the frame or the edit button regardless of that flag.
     */
    private fun onButtonClick(view: View) {
        when (view.id) {
            R.id.connectButton -> if (!reconnecting) ButtonClickHandler(this, 1).onClick(view)
            // The view's context is cast to Activity for the dialog, so the list must be inflated
            // with an Activity context. The dialog starts from the name currently shown.
            R.id.frameImageView, R.id.editNameButton -> (view.context as Activity).apply {
                val renameDialog = RenameDialog(this, this@DeviceCardHolder, nameTextView.text.toString())
                renameDialog.show()
            }
        }
    }

    /**
     * Rewrites the status text, name and part icons from the panel, then refreshes part fading.
     * When no name is stored for the device's address, the card shows the fixed default name.
     */
    fun updateBatteries() {
        stateTextView.text = device!!.getStatusText()
        val connectedDevice = device!!.device
        nameTextView.text = DeviceStore(device!!.context).getDeviceName(connectedDevice.address) ?: "FORGE PRO"

        leftImageView.setImageDrawable(device!!.partIcon(LorvevelDeviceSession.DevicePart.LEFT))
        rightImageView.setImageDrawable(device!!.partIcon(LorvevelDeviceSession.DevicePart.RIGHT))
        boxImageView.setImageDrawable(device!!.partIcon(LorvevelDeviceSession.DevicePart.BOX))

        // For each part, the same level value feeds the text through formatLevel and the icon
        // through batteryIcon, with batteryVisible passed alongside.
        val leftLevel = device!!.getLevel(LorvevelDeviceSession.DevicePart.LEFT)
        leftBatteryTextView.text = device!!.formatLevel(leftLevel)
        leftBatteryImageView.setImageDrawable(device!!.batteryIcon(LorvevelDeviceSession.DevicePart.LEFT, leftLevel, batteryVisible))

        val rightLevel = device!!.getLevel(LorvevelDeviceSession.DevicePart.RIGHT)
        rightBatteryTextView.text = device!!.formatLevel(rightLevel)
        rightBatteryImageView.setImageDrawable(device!!.batteryIcon(LorvevelDeviceSession.DevicePart.RIGHT, rightLevel, batteryVisible))

        val boxLevel = device!!.getLevel(LorvevelDeviceSession.DevicePart.BOX)
        boxBatteryTextView.text = device!!.formatLevel(boxLevel)
        boxBatteryImageView.setImageDrawable(device!!.batteryIcon(LorvevelDeviceSession.DevicePart.BOX, boxLevel, batteryVisible))

        updatePartVisibility()
    }

    /**
     * Running fades are cancelled before new ones are built, so two animators never drive one
     * view's alpha at once. cancel() leaves alpha where it stopped, and setupStartValues then
     * reads that alpha, so a fade reversed midway continues without a jump.
     */
    fun updatePartVisibility() {
        val isLeftBudEnabled = device!!.isPartEnabled(LorvevelDeviceSession.DevicePart.LEFT)
        val isRightBudEnabled = device!!.isPartEnabled(LorvevelDeviceSession.DevicePart.RIGHT)
        val isBoxEnabled = device!!.isPartEnabled(LorvevelDeviceSession.DevicePart.BOX)
        // The edit button follows either earbud: left disabled and right enabled still gives
        // isEnabled true and fades it in; only both disabled fades it out.
        val isEnabled = isLeftBudEnabled || isRightBudEnabled

        editAlphaAnimator?.cancel()
        leftEarphoneAnimator?.cancel()
        rightEarphoneAnimator?.cancel()
        boxAnimator?.cancel()
        leftBatteryImageAnimator?.cancel()
        rightBatteryImageAnimator?.cancel()
        boxBatteryImageAnimator?.cancel()

        editNameButton.apply {
            editAlphaAnimator = makeAlphaAnimator(this, isEnabled)
        }

        // The earbud images choose between alpha_to_one and alpha_to_half themselves. The box
        // image and all three battery groups go through makeAlphaAnimator, whose other choice is
        // alpha_to_zero.
        leftImageView.apply {
            val animatorRes = if (isLeftBudEnabled) {
                R.animator.alpha_to_one
            } else {
                R.animator.alpha_to_half
            }

            leftEarphoneAnimator = AnimatorInflater.loadAnimator(rootView.context, animatorRes).apply {
                setTarget(leftImageView)
                setupStartValues()
                start()
            }
        }

        rightImageView.apply {
            val animatorRes = if (isRightBudEnabled) {
                R.animator.alpha_to_one
            } else {
                R.animator.alpha_to_half
            }

            rightEarphoneAnimator = AnimatorInflater.loadAnimator(rootView.context, animatorRes).apply {
                setTarget(rightImageView)
                setupStartValues()
                start()
            }
        }

        boxImageView.apply {
            boxAnimator = makeAlphaAnimator(this, isBoxEnabled)
        }

        leftBatteryGroup.apply {
            leftBatteryImageAnimator = makeAlphaAnimator(this, isLeftBudEnabled)
        }

        rightBatteryGroup.apply {
            rightBatteryImageAnimator = makeAlphaAnimator(this, isRightBudEnabled)
        }

        boxBatteryGroup.apply {
            boxBatteryImageAnimator = makeAlphaAnimator(this, isBoxEnabled)
        }
    }

    /**
     * Starts the animator at once and returns it so the caller can store it for a later cancel or
     * end. isFade true picks alpha_to_one and false picks alpha_to_zero, always loaded through
     * rootView's context.
     */
    fun makeAlphaAnimator(view: View, isFade: Boolean): Animator {
        val animator = AnimatorInflater.loadAnimator(rootView.context, if (isFade) R.animator.alpha_to_one else R.animator.alpha_to_zero)
        animator.setTarget(view)
        animator.setupStartValues()
        animator.start()

        return animator
    }

    fun updateConnection() {
        // States 4 and 3 stop any attempt, show the connect button and hide the Lottie view, then
        // return before the layout animation. The card therefore keeps its current size, the edit
        // button's enabled flag is untouched and part fading is not refreshed. Every other state
        // runs the full path below.
        val state = device!!.device.state
        // State 4: the connected device is not a valid TWS pair
        if (state == 4) {
            // The dialog needs an Activity context and is skipped while that activity is
            // finishing, but the reset below runs either way.
            val activity = rootView.context as Activity
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(R.string.error_message_not_tws)
            builder.setPositiveButton(R.string.ok) { dialog, _ -> dialog.cancel() }

            if (!activity.isFinishing) builder.show()
            reconnecting = false
            connectButton.visibility = View.VISIBLE
            hideMochi()
            return
        }

        // Same reset as state 4 without the dialog, with the status text refreshed instead.
        if (state == 3) {
            stateTextView.text = device!!.getStatusText()
            reconnecting = false
            connectButton.visibility = View.VISIBLE
            hideMochi()
            return
        }

        stateTextView.text = device!!.getStatusText()
        // The playback only starts when the view is not already animating, so repeated callbacks
        // during one attempt do not restart it.
        if (reconnecting && !mochiView.isAnimating) {
            mochiView.visibility = View.VISIBLE
            mochiView.playAnimation()
        }

        if (device!!.isConnected) {
            connectButton.visibility = View.INVISIBLE

            // On the first connected callback of an attempt, reconnecting turns into reconnected.
            // The firmware read and ConnectionCheck are therefore scheduled once per attempt, and
            // later connected callbacks only keep the button hidden.
            if (reconnecting) {
                reconnecting = false
                reconnected = true
                val connectedDevice = device!!.device
                // The firmware read is launched on the IO dispatcher in the device's own coroutine
                // scope, so this main-thread callback does not wait for it.
                connectedDevice.launch(Dispatchers.IO) { ReadFirmwareVersionCoroutine(connectedDevice, false).invokeSuspend(this) }
                // From 500 ms after the connected state is first seen, the screen opens once the
                // firmware version is read.
                handler.postDelayed(ConnectionCheck(this, 0), 500L)
            }
        } else {
            // Not connected: while an attempt runs, the button stays hidden behind the animation.
            // Otherwise the button comes back and the animation stops.
            if (reconnecting) {
                connectButton.visibility = View.INVISIBLE
            } else {
                connectButton.visibility = View.VISIBLE
                hideMochi()
            }
        }

        editNameButton.isEnabled = device!!.isConnected

        // Every target below is in dp and converted with AppUtils.dpToPx. Connected means a 196 dp
        // card, a 166 dp frame and 53 by 52 dp earbud images; not connected means a 104 dp card, a
        // 74 dp frame and earbud and box images of zero size.
        val displayMetrics = rootView.resources.displayMetrics
        val goldColor = rootView.resources.getColor(R.color.gold, null)

        animatorSet?.cancel()
        // The state tint goes to the gold color when connected and to grey (134, 134, 134)
        // otherwise. The name goes to white at alpha 0x99 when connected and to full white
        // otherwise. Expanding shifts the parts 24 dp left: left earbud 101 to 77, right 164 to
        // 140, box 227 to 203.
        animatorSet = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofInt(this@DeviceCardHolder, rootViewHeightProperty, AppUtils.dpToPx(displayMetrics, if (device!!.isConnected) 196 else 104)),
                ObjectAnimator.ofInt(this@DeviceCardHolder, frameHeightProperty, AppUtils.dpToPx(displayMetrics, if (device!!.isConnected) 166 else 74)),
                ObjectAnimator.ofArgb(this@DeviceCardHolder, stateColorProperty, if (device!!.isConnected) goldColor else Color.argb(0xff, 134, 134, 134)),
                ObjectAnimator.ofInt(this@DeviceCardHolder, stateImageSizeProperty, AppUtils.dpToPx(displayMetrics, if (device!!.isConnected) 15 else 10)),
                ObjectAnimator.ofInt(this@DeviceCardHolder, stateImageLeftProperty, AppUtils.dpToPx(displayMetrics, if (device!!.isConnected)  0 else 20)),
                ObjectAnimator.ofInt(this@DeviceCardHolder, stateImageTopProperty, AppUtils.dpToPx(displayMetrics, if (device!!.isConnected) 26 else 40)),
                ObjectAnimator.ofInt(this@DeviceCardHolder, stateTextLeftProperty, AppUtils.dpToPx(displayMetrics, if (device!!.isConnected)  6 else 3)),
                ObjectAnimator.ofInt(this@DeviceCardHolder, nameLeftProperty, AppUtils.dpToPx(displayMetrics, if (!device!!.isConnected)  10 else 20)),
                ObjectAnimator.ofArgb(this@DeviceCardHolder, nameColorPropertyY, if (device!!.isConnected) Color.argb(0x99, 0xff, 0xff, 0xff) else Color.WHITE),
                ObjectAnimator.ofInt(this@DeviceCardHolder, earphoneWidthProperty, AppUtils.dpToPx(displayMetrics, if (device!!.isConnected) 53 else 0)),
                ObjectAnimator.ofInt(this@DeviceCardHolder, earphoneHeightProperty, AppUtils.dpToPx(displayMetrics, if (device!!.isConnected) 52 else 0)),
                ObjectAnimator.ofInt(this@DeviceCardHolder, boxWidthProperty, AppUtils.dpToPx(displayMetrics, if (device!!.isConnected) 62 else 0)),
                ObjectAnimator.ofInt(this@DeviceCardHolder, boxHeightProperty, AppUtils.dpToPx(displayMetrics, if (device!!.isConnected) 42 else 0)),
                ObjectAnimator.ofInt(this@DeviceCardHolder, leftEarphoneLeftProperty, AppUtils.dpToPx(displayMetrics, if (device!!.isConnected) 77 else 101)),
                ObjectAnimator.ofInt(this@DeviceCardHolder, rightEarphoneLeftProperty, AppUtils.dpToPx(displayMetrics, if (device!!.isConnected) 140 else 164)),
                ObjectAnimator.ofInt(this@DeviceCardHolder, boxLeftProperty, AppUtils.dpToPx(displayMetrics, if (device!!.isConnected) 203 else 227)),
                ObjectAnimator.ofInt(this@DeviceCardHolder, earphoneTopProperty, AppUtils.dpToPx(displayMetrics, if (device!!.isConnected) 66 else 0)),
                ObjectAnimator.ofInt(this@DeviceCardHolder, boxTopProperty, AppUtils.dpToPx(displayMetrics, if (device!!.isConnected) 76 else 12))
            )
            // Duration comes from the animationDuration integer resource, in milliseconds as
            // setDuration expects. setupStartValues then reads each getter, so the set starts from
            // the values the previous, cancelled set left behind.
            setDuration(rootView.resources.getInteger(R.integer.animationDuration).toLong())
            setupStartValues()
            start()
        }

        // Part fading is refreshed here as well, so a connection change alone updates which parts
        // are dimmed.
        updatePartVisibility()
    }

    /**
     * Returns early when no animation is running, which leaves visibility as it is.
     */
    fun hideMochi() {
        if (!mochiView.isAnimating) return
        mochiView.cancelAnimation()
        mochiView.visibility = View.INVISIBLE
    }

    /**
     * Assigning the same params object back to layoutParams makes the view request a new layout;
     * changing the fields alone would not.
     */
    inline fun updateLayoutParams(view: View, updateFunc: ConstraintLayout.LayoutParams.() -> Unit) {
        val layoutParams = view.layoutParams as ConstraintLayout.LayoutParams
        updateFunc(layoutParams)
        view.layoutParams = layoutParams
    }

    /**
     * Read counterpart of updateLayoutParams. The Property getters use it to give the
     * ObjectAnimators their start values.
     */
    inline fun readLayoutParam(view: View, crossinline updateFunc: ConstraintLayout.LayoutParams.() -> Int): Int {
        val layoutParams = view.layoutParams as ConstraintLayout.LayoutParams
        return updateFunc(layoutParams)
    }

    /**
     * This is the only property that casts to RecyclerView.LayoutParams. Setting the params back
     * resizes the row itself, between 104 and 196 dp.
     */
    val rootViewHeightProperty: Property<DeviceCardHolder, Int> = object : Property<DeviceCardHolder, Int>(Int::class.java, "rootViewHeight") {
        override fun get(obj: DeviceCardHolder): Int {
            return (obj.rootView.layoutParams as RecyclerView.LayoutParams).height
        }

        override fun set(obj: DeviceCardHolder, value: Int) {
            (obj.rootView.layoutParams as RecyclerView.LayoutParams).apply {
                height = value
                obj.rootView.layoutParams = this
            }
        }
    }

    /**
     * Frame height moves between 74 dp collapsed and 166 dp connected, 30 dp less than the card
     * height in both layouts.
     */
    val frameHeightProperty: Property<DeviceCardHolder, Int> = object : Property<DeviceCardHolder, Int>(Int::class.java, "frameHeight") {
        override fun get(obj: DeviceCardHolder): Int {
            return obj.readLayoutParam(obj.frameImageView) { height }
        }

        override fun set(obj: DeviceCardHolder, value: Int) {
            obj.updateLayoutParams(obj.frameImageView) { height = value }
        }
    }

    /**
     * The setter tints the state image through a color filter and the state text with the same
     * value, so one ARGB animation moves both together.
     */
    val stateColorProperty: Property<DeviceCardHolder, Int> = object : Property<DeviceCardHolder, Int>(Int::class.java, "stateColor") {
        override fun get(obj: DeviceCardHolder): Int {
            return obj.stateColor
        }

        override fun set(obj: DeviceCardHolder, value: Int) {
            obj.stateColor = value
            obj.stateImageView.setColorFilter(value)
            obj.stateTextView.setTextColor(value)
        }
    }

    /**
     * Width and height get one value so the state image stays square, 10 dp collapsed and 15 dp
     * connected. The getter reads only the width.
     */
    val stateImageSizeProperty: Property<DeviceCardHolder, Int> = object : Property<DeviceCardHolder, Int>(Int::class.java, "stateImageSize") {
        override fun get(obj: DeviceCardHolder): Int {
            return obj.readLayoutParam(obj.stateImageView) { width }
        }

        override fun set(obj: DeviceCardHolder, value: Int) {
            obj.updateLayoutParams(obj.stateImageView) {
                width = value
                height = value
            }
        }
    }

    val stateImageLeftProperty: Property<DeviceCardHolder, Int> = object : Property<DeviceCardHolder, Int>(Int::class.java, "stateImageLeft") {
        override fun get(obj: DeviceCardHolder): Int {
            return obj.readLayoutParam(obj.stateImageView) { leftMargin }
        }

        override fun set(obj: DeviceCardHolder, value: Int) {
            obj.updateLayoutParams(obj.stateImageView) { leftMargin = value }
        }
    }

    val stateImageTopProperty: Property<DeviceCardHolder, Int> = object : Property<DeviceCardHolder, Int>(Int::class.java, "stateImageTop") {
        override fun get(obj: DeviceCardHolder): Int {
            return obj.readLayoutParam(obj.stateImageView) { topMargin }
        }

        override fun set(obj: DeviceCardHolder, value: Int) {
            obj.updateLayoutParams(obj.stateImageView) { topMargin = value }
        }
    }

    val stateTextLeftProperty: Property<DeviceCardHolder, Int> = object : Property<DeviceCardHolder, Int>(Int::class.java, "stateTextLeft") {
        override fun get(obj: DeviceCardHolder): Int {
            return obj.readLayoutParam(obj.stateTextView) { leftMargin }
        }

        override fun set(obj: DeviceCardHolder, value: Int) {
            obj.updateLayoutParams(obj.stateTextView) { leftMargin = value }
        }
    }

    /**
     * The name margin is 10 dp when not connected and 20 dp when connected.
     */
    val nameLeftProperty: Property<DeviceCardHolder, Int> = object : Property<DeviceCardHolder, Int>(Int::class.java, "nameLeft") {
        override fun get(obj: DeviceCardHolder): Int {
            return obj.readLayoutParam(obj.nameTextView) { leftMargin }
        }

        override fun set(obj: DeviceCardHolder, value: Int) {
            obj.updateLayoutParams(obj.nameTextView) { leftMargin = value }
        }
    }

    /**
     * Counterpart of stateColorProperty for the name text only.
     */
    val nameColorPropertyY: Property<DeviceCardHolder, Int> = object : Property<DeviceCardHolder, Int>(Int::class.java, "nameColor") {
        override fun get(obj: DeviceCardHolder): Int {
            return obj.nameColor
        }

        override fun set(obj: DeviceCardHolder, value: Int) {
            obj.nameColor = value
            obj.nameTextView.setTextColor(value)
        }
    }

    /**
     * The left and right earbud images share width, height and top margin. The getter reads the
     * left image and the setter writes both, so the right image takes the left one's values from
     * the first frame.
     */
    val earphoneWidthProperty: Property<DeviceCardHolder, Int> = object : Property<DeviceCardHolder, Int>(Int::class.java, "earphoneWidth") {
        override fun get(obj: DeviceCardHolder): Int {
            return obj.readLayoutParam(obj.leftImageView) { width }
        }

        override fun set(obj: DeviceCardHolder, value: Int) {
            obj.updateLayoutParams(obj.leftImageView) { width = value }
            obj.updateLayoutParams(obj.rightImageView) { width = value }
        }
    }

    val earphoneHeightProperty: Property<DeviceCardHolder, Int> = object : Property<DeviceCardHolder, Int>(Int::class.java, "earphoneHeight") {
        override fun get(obj: DeviceCardHolder): Int {
            return obj.readLayoutParam(obj.leftImageView) { height }
        }

        override fun set(obj: DeviceCardHolder, value: Int) {
            obj.updateLayoutParams(obj.leftImageView) { height = value }
            obj.updateLayoutParams(obj.rightImageView) { height = value }
        }
    }

    /**
     * The box size animates apart from the earbuds: 62 by 42 dp when connected and 0 by 0 when
     * not.
     */
    val boxWidthProperty: Property<DeviceCardHolder, Int> = object : Property<DeviceCardHolder, Int>(Int::class.java, "boxWidth") {
        override fun get(obj: DeviceCardHolder): Int {
            return obj.readLayoutParam(obj.boxImageView) { width }
        }

        override fun set(obj: DeviceCardHolder, value: Int) {
            obj.updateLayoutParams(obj.boxImageView) { width = value }
        }
    }
    val boxHeightProperty: Property<DeviceCardHolder, Int> = object : Property<DeviceCardHolder, Int>(Int::class.java, "boxHeight") {
        override fun get(obj: DeviceCardHolder): Int {
            return obj.readLayoutParam(obj.boxImageView) { height }
        }

        override fun set(obj: DeviceCardHolder, value: Int) {
            obj.updateLayoutParams(obj.boxImageView) { height = value }
        }
    }

    /**
     * Left margins are per part, because the three parts move to different offsets.
     */
    val leftEarphoneLeftProperty: Property<DeviceCardHolder, Int> = object : Property<DeviceCardHolder, Int>(Int::class.java, "leftEarphoneLeft") {
        override fun get(obj: DeviceCardHolder): Int {
            return obj.readLayoutParam(obj.leftImageView) { leftMargin }
        }

        override fun set(obj: DeviceCardHolder, value: Int) {
            obj.updateLayoutParams(obj.leftImageView) { leftMargin = value }
        }
    }

    val rightEarphoneLeftProperty: Property<DeviceCardHolder, Int> = object : Property<DeviceCardHolder, Int>(Int::class.java, "rightEarphoneLeft") {
        override fun get(obj: DeviceCardHolder): Int {
            return obj.readLayoutParam(obj.rightImageView) { leftMargin }
        }

        override fun set(obj: DeviceCardHolder, value: Int) {
            obj.updateLayoutParams(obj.rightImageView) { leftMargin = value }
        }
    }

    val boxLeftProperty: Property<DeviceCardHolder, Int> = object : Property<DeviceCardHolder, Int>(Int::class.java, "boxLeft") {
        override fun get(obj: DeviceCardHolder): Int {
            return obj.readLayoutParam(obj.boxImageView) { leftMargin }
        }

        override fun set(obj: DeviceCardHolder, value: Int) {
            obj.updateLayoutParams(obj.boxImageView) { leftMargin = value }
        }
    }

    /**
     * Paired write like earphoneWidthProperty: 66 dp connected and 0 collapsed. The box has its
     * own top through boxTopProperty, 76 dp connected and 12 dp collapsed.
     */
    val earphoneTopProperty: Property<DeviceCardHolder, Int> = object : Property<DeviceCardHolder, Int>(Int::class.java, "earphoneTop") {
        override fun get(obj: DeviceCardHolder): Int {
            return obj.readLayoutParam(obj.leftImageView) { topMargin }
        }

        override fun set(obj: DeviceCardHolder, value: Int) {
            obj.updateLayoutParams(obj.leftImageView) { topMargin = value }
            obj.updateLayoutParams(obj.rightImageView) { topMargin = value }
        }
    }

    val boxTopProperty: Property<DeviceCardHolder, Int> = object : Property<DeviceCardHolder, Int>(Int::class.java, "boxTop") {
        override fun get(obj: DeviceCardHolder): Int {
            return obj.readLayoutParam(obj.boxImageView) { topMargin }
        }

        override fun set(obj: DeviceCardHolder, value: Int) {
            obj.updateLayoutParams(obj.boxImageView) { topMargin = value }
        }
    }
}
