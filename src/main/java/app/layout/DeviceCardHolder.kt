/*
 * Draws one earbud device card in a RecyclerView and animates it between a short disconnected
 * layout and a taller connected layout. The nested Property classes let ObjectAnimator tween
 * layout params and colors of the card's child views. onAttach installs animateState and
 * bindDevice as the presenter's state and model callbacks and runs both, onDetach removes them and
 * cancels the animators, and onRecycle clears the connect flags, pending handler posts and the
 * device. A connect goes from onConnectClick, which sets connectPending, to animateState, which
 * plays the mochi animation until the device reports connected. Methods that use device!! throw if
 * they run before bind or after onRecycle.
 */
package app.layout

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
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import devicelist.BaseItem
import devicelist.BaseViewHolder
import app.bud.control.DialogClickListener
import app.devices.DeviceStore
import app.trek.readFirmwareVersion
import app.trek.TrekDevice
import app.file.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.airbnb.lottie.LottieAnimationView
import com.dorrotia.controlapp.R
import ui.dialogs.DebouncedTrigger

class DeviceCardHolder(view: View, flasher: DebouncedTrigger) : BaseViewHolder(view, flasher) {
	/**
	 * Reads one int from the view's params cast to ConstraintLayout.LayoutParams; the cast throws
	 * ClassCastException for any other params type.
	 */
	fun View.layoutValue(l: ConstraintLayout.LayoutParams.() -> Int): Int = (layoutParams as ConstraintLayout.LayoutParams).l()

	/**
	 * Edits the params in place, then hands them back through setLayoutParams so the view requests
	 * a new layout; changing the fields alone would not move the view.
	 */
	fun View.editLayoutParams(l: ConstraintLayout.LayoutParams.() -> Unit) {
		val params = layoutParams as ConstraintLayout.LayoutParams
		l(params)
		setLayoutParams(params)
	}

	companion object {
		/**
		 * Start value of stateColor and nameColor before the first color animation writes them.
		 */
		const val ZERO = 0
	}

	val rootView: View = view.findViewById(R.id.rootView)
	val frameImageView: ImageView = view.findViewById(R.id.frameImageView)
	private val stateImageView: ImageView = view.findViewById(R.id.stateImageView)
	private val stateTextView: TextView = view.findViewById(R.id.stateTextView)
	val mochiView: LottieAnimationView = view.findViewById(R.id.mochiView)
	val nameTextView: TextView = view.findViewById(R.id.nameTextView)
	private val editNameButton: ImageButton = view.findViewById(R.id.editNameButton)
	private val leftImageView: ImageView = view.findViewById(R.id.leftImageView)
	private val rightImageView: ImageView = view.findViewById(R.id.rightImageView)
	private val boxImageView: ImageView = view.findViewById(R.id.boxImageView)
	private val leftBatteryGroup: View = view.findViewById(R.id.leftBatteryGroup)
	private val leftBatteryTextView: TextView = view.findViewById(R.id.leftBatteryTextView)
	private val leftBatteryImageView: ImageView = view.findViewById(R.id.leftBatteryImageView)
	private val rightBatteryGroup: View = view.findViewById(R.id.rightBatteryGroup)
	private val rightBatteryTextView: TextView = view.findViewById(R.id.rightBatteryTextView)
	private val rightBatteryImageView: ImageView = view.findViewById(R.id.rightBatteryImageView)
	private val boxBatteryGroup: View = view.findViewById(R.id.boxBatteryGroup)
	private val boxBatteryTextView: TextView = view.findViewById(R.id.boxBatteryTextView)
	private val boxBatteryImageView: ImageView = view.findViewById(R.id.boxBatteryImageView)
	val connectButton: View = view.findViewById(R.id.connectButton)
	/**
	 * Set by bind and cleared by onRecycle; every device!! in this class throws while it is null.
	 */
	var device: DeviceStatusPresenter? = null
	/**
	 * Set by onConnectClick. animateState clears it on a connect, on state 4 or state 3, and
	 * onRecycle clears it too.
	 */
	var connectPending = false
	/**
	 * Set once a pending connect reaches the connected state; within this class only onRecycle
	 * clears it.
	 */
	var connectSent = false
	var wasShown = false
	/**
	 * Passed to getBatteryIcon for all three parts; setBatteryVisible changes it.
	 */
	private var showBattery = false
	/**
	 * Animators are kept in fields so the next run can cancel them, onAttach can end them, and
	 * onDetach can cancel them.
	 */
	private var rootFadeAnimator: Animator? = null
	private var animationSet: AnimatorSet? = null
	private var editButtonAnimator: Animator? = null
	private var leftAlphaAnimator: Animator? = null
	private var rightAlphaAnimator: Animator? = null
	private var boxAlphaAnimator: Animator? = null
	private var leftGroupAnimator: Animator? = null
	private var rightGroupAnimator: Animator? = null
	private var boxGroupAnimator: Animator? = null
	/**
	 * StateColorProperty.get returns this stored value instead of reading it back from the views.
	 */
	private var stateColor = ZERO
	private var nameColor = ZERO
	/**
	 * Runs the delayed DeferredActionRunnable; onRecycle drops anything still queued on it.
	 */
	val mainHandler = Handler(Looper.getMainLooper())
	/**
	 * Each holder has its own Property objects, and every animator in animateState targets this
	 * holder through them.
	 */
	private val rootViewHeightProperty = RootViewHeightProperty(Int::class.java)
	private val frameHeightProperty = FrameHeightProperty(Int::class.java)
	private val stateColorProperty = StateColorProperty(Int::class.java)
	private val stateImageSizeProperty = StateImageSizeProperty(Int::class.java)
	private val stateImageLeftProperty = StateImageLeftProperty(Int::class.java)
	private val stateImageTopProperty = StateImageTopProperty(Int::class.java)
	private val stateTextLeftProperty = StateTextLeftProperty(Int::class.java)
	private val nameLeftProperty = NameLeftProperty(Int::class.java)
	private val nameColorProperty = NameColorProperty(Int::class.java)
	private val earphoneWidthProperty = EarphoneWidthProperty(Int::class.java)
	private val earphoneHeightProperty = EarphoneHeightProperty(Int::class.java)
	private val boxWidthProperty = BoxWidthProperty(Int::class.java)
	private val boxHeightProperty = BoxHeightProperty(Int::class.java)
	private val leftEarphoneLeftProperty = LeftEarphoneLeftProperty(Int::class.java)
	private val rightEarphoneLeftProperty = RightEarphoneLeftProperty(Int::class.java)
	private val boxLeftProperty = BoxLeftProperty(Int::class.java)
	private val earphoneTopProperty = EarphoneTopProperty(Int::class.java)
	private val boxTopProperty = BoxTopProperty(Int::class.java)

	/**
	 * Every property's set runs on each animation frame; its get supplies the start value when
	 * setupStartValues is called.
	 */
	class BoxHeightProperty(c: Class<Int>) : Property<DeviceCardHolder, Int>(c, "boxHeight") {
		override fun get(obj: DeviceCardHolder) = obj.run { boxImageView.layoutValue { height } }
		override fun set(obj: DeviceCardHolder, value: Int) = obj.run { boxImageView.editLayoutParams { height = value } }
	}

	class BoxLeftProperty(c: Class<Int>) : Property<DeviceCardHolder, Int>(c, "boxLeft") {
		override fun get(obj: DeviceCardHolder) = obj.run { boxImageView.layoutValue { leftMargin } }
		override fun set(obj: DeviceCardHolder, value: Int) = obj.run { boxImageView.editLayoutParams { leftMargin = value } }
	}

	class BoxTopProperty(c: Class<Int>) : Property<DeviceCardHolder, Int>(c, "boxTop") {
		override fun get(obj: DeviceCardHolder) = obj.run { boxImageView.layoutValue { topMargin } }
		override fun set(obj: DeviceCardHolder, value: Int) = obj.run { boxImageView.editLayoutParams { topMargin = value } }
	}

	class BoxWidthProperty(c: Class<Int>) : Property<DeviceCardHolder, Int>(c, "boxWidth") {
		override fun get(obj: DeviceCardHolder) = obj.run { boxImageView.layoutValue { width } }
		override fun set(obj: DeviceCardHolder, value: Int) = obj.run { boxImageView.editLayoutParams { width = value } }
	}

	/**
	 * get reads only the left view, so the start value assumes both earphone views have the same
	 * height, which set keeps true by writing both.
	 */
	class EarphoneHeightProperty(c: Class<Int>) : Property<DeviceCardHolder, Int>(c, "earphoneHeight") {
		override fun get(obj: DeviceCardHolder) = obj.run {
			leftImageView.layoutValue { height }
		}

		override fun set(obj: DeviceCardHolder, value: Int) {
			obj.run {
				leftImageView.editLayoutParams { height = value }
				rightImageView.editLayoutParams { height = value }
			}
		}
	}

	/**
	 * Like the height property, the top margin is read from the left view and written to both.
	 */
	class EarphoneTopProperty(c: Class<Int>) : Property<DeviceCardHolder, Int>(c, "earphoneTop") {
		override fun get(obj: DeviceCardHolder) = obj.run {
			leftImageView.layoutValue { topMargin }
		}

		override fun set(obj: DeviceCardHolder, value: Int) {
			obj.run {
				leftImageView.editLayoutParams { topMargin = value }
				rightImageView.editLayoutParams { topMargin = value }
			}
		}
	}

	/**
	 * The width is read from the left view and written to both earphone views.
	 */
	class EarphoneWidthProperty(c: Class<Int>) : Property<DeviceCardHolder, Int>(c, "earphoneWidth") {
		override fun get(obj: DeviceCardHolder) = obj.run {
			leftImageView.layoutValue { width }
		}

		override fun set(obj: DeviceCardHolder, value: Int) {
			obj.run {
				leftImageView.editLayoutParams { width = value }
				rightImageView.editLayoutParams { width = value }
			}
		}
	}

	/**
	 * Animates the frame image's height between the collapsed and expanded card.
	 */
	class FrameHeightProperty(c: Class<Int>) : Property<DeviceCardHolder, Int>(c, "frameHeight") {
		override fun get(obj: DeviceCardHolder) = obj.run { frameImageView.layoutValue { height } }
		override fun set(obj: DeviceCardHolder, value: Int) = obj.run { frameImageView.editLayoutParams { height = value } }
	}

	/**
	 * Moves only the left earphone; the right one has its own property.
	 */
	class LeftEarphoneLeftProperty(c: Class<Int>) : Property<DeviceCardHolder, Int>(c, "leftEarphoneLeft") {
		override fun get(obj: DeviceCardHolder) = obj.run {
			leftImageView.layoutValue { leftMargin }
		}

		override fun set(obj: DeviceCardHolder, value: Int) {
			obj.run {
				leftImageView.editLayoutParams { leftMargin = value }
			}
		}
	}

	/**
	 * Stores the color so that get returns the last value set.
	 */
	class NameColorProperty(c: Class<Int>) : Property<DeviceCardHolder, Int>(c, "nameColor") {
		override fun get(obj: DeviceCardHolder) = obj.nameColor

		override fun set(obj: DeviceCardHolder, value: Int) {
			obj.run {
				nameColor = value
				nameTextView.setTextColor(value)
			}
		}
	}

	/**
	 * Left margin of the name text, which shifts when the card expands.
	 */
	class NameLeftProperty(c: Class<Int>) : Property<DeviceCardHolder, Int>(c, "nameLeft") {
		override fun get(obj: DeviceCardHolder) = obj.run {
			nameTextView.layoutValue { leftMargin }
		}

		override fun set(obj: DeviceCardHolder, value: Int) {
			obj.run {
				nameTextView.editLayoutParams { leftMargin = value }
			}
		}
	}

	class RightEarphoneLeftProperty(c: Class<Int>) : Property<DeviceCardHolder, Int>(c, "rightEarphoneLeft") {
		override fun get(obj: DeviceCardHolder) = obj.run {
			rightImageView.layoutValue { leftMargin }
		}

		override fun set(obj: DeviceCardHolder, value: Int) {
			obj.run {
				rightImageView.editLayoutParams { leftMargin = value }
			}
		}
	}

	/**
	 * The root's params are RecyclerView.LayoutParams, not ConstraintLayout ones, so the helper
	 * extensions cannot be used here.
	 */
	class RootViewHeightProperty(c: Class<Int>) : Property<DeviceCardHolder, Int>(c, "rootViewHeight") {
		override fun get(obj: DeviceCardHolder) = obj.run { (rootView.layoutParams as RecyclerView.LayoutParams).height }

		override fun set(obj: DeviceCardHolder, value: Int) {
			obj.run {
				val params = rootView.layoutParams as RecyclerView.LayoutParams
				params.height = value
				rootView.layoutParams = params
			}
		}
	}

	/**
	 * One color tints the state image through a color filter and also colors the state text.
	 */
	class StateColorProperty(c: Class<Int>) : Property<DeviceCardHolder, Int>(c, "stateColor") {
		override fun get(obj: DeviceCardHolder) = obj.stateColor

		override fun set(obj: DeviceCardHolder, value: Int) {
			obj.run {
				stateColor = value
				stateImageView.setColorFilter(value)
				stateTextView.setTextColor(value)
			}
		}
	}

	class StateImageLeftProperty(c: Class<Int>) : Property<DeviceCardHolder, Int>(c, "stateImageLeft") {
		override fun get(obj: DeviceCardHolder) = obj.run { stateImageView.layoutValue { leftMargin } }
		override fun set(obj: DeviceCardHolder, value: Int) = obj.run { stateImageView.editLayoutParams { leftMargin = value } }
	}

	/**
	 * Writes the same value to width and height so the icon stays square; get reads the width
	 * only.
	 */
	class StateImageSizeProperty(c: Class<Int>) : Property<DeviceCardHolder, Int>(c, "stateImageSize") {
		override fun get(obj: DeviceCardHolder) = obj.run { stateImageView.layoutValue { width } }

		override fun set(obj: DeviceCardHolder, value: Int) {
			obj.run {
				stateImageView.editLayoutParams {
					height = value
					width = value
				}
			}
		}
	}

	/**
	 * Top margin of the state icon, which moves down when the card collapses.
	 */
	class StateImageTopProperty(c: Class<Int>) : Property<DeviceCardHolder, Int>(c, "stateImageTop") {
		override fun get(obj: DeviceCardHolder) = obj.run { stateImageView.layoutValue { topMargin } }
		override fun set(obj: DeviceCardHolder, value: Int) = obj.run { stateImageView.editLayoutParams { topMargin = value } }
	}

	/**
	 * Left margin of the state text beside the icon.
	 */
	class StateTextLeftProperty(c: Class<Int>) : Property<DeviceCardHolder, Int>(c, "stateTextLeft") {
		override fun get(obj: DeviceCardHolder) = obj.run {
			stateTextView.layoutValue { leftMargin }
		}

		override fun set(obj: DeviceCardHolder, value: Int) {
			obj.run {
				stateTextView.editLayoutParams { leftMargin = value }
			}
		}
	}

	/**
	 * The three tappable areas: the frame, the rename button and the connect button.
	 */
	init {
		frameImageView.setOnClickListener { onFrameClick() }
		editNameButton.setOnClickListener { onEditNameClick() }
		connectButton.setOnClickListener { onConnectClick() }
	}

	/**
	 * Code 0 is passed for the frame and code 1 for connect; ActionClickListener handles both.
	 */
	private fun onFrameClick() = ActionClickListener(this, 0).onClick(frameImageView)

	private fun onEditNameClick() {
		// The rename dialog; DialogClickListener stores the name and reports it to the Flutter side.
		val editText = EditText(rootView.context)
		// The field starts filled with the current name.
		editText.setText(nameTextView.text)
		AlertDialog.Builder(rootView.context)
			.setTitle(R.string.edit_device_name)
			.setView(editText)
			.setPositiveButton(R.string.done, DialogClickListener(editText, this))
			.setNegativeButton(R.string.cancel, null)
			.show()
	}

	/**
	 * connectPending is set before the listener runs, so any state callback that follows sees the
	 * request and shows the mochi animation.
	 */
	private fun onConnectClick() {
		connectPending = true
		ActionClickListener(this, 1).onClick(connectButton)
	}

	/**
	 * Copies the presenter's text, icons and battery data into the views, then refreshes the part
	 * fades through animateBatteries.
	 */
	private fun bindDevice() = device!!.let { mDevice ->
		stateTextView.text = mDevice.getConnectionStatusString()
		// The name is looked up in DeviceStore by the device's address; when it returns null the
		// card shows "TREK".
		nameTextView.text = mDevice.device.run { DeviceStore(app).getDeviceName(address) } ?: "TREK"
		leftImageView.setImageDrawable(mDevice.getPartIcon(TrekDevice.Side.LEFT))
		rightImageView.setImageDrawable(mDevice.getPartIcon(TrekDevice.Side.RIGHT))
		boxImageView.setImageDrawable(mDevice.getPartIcon(TrekDevice.Side.BOX))
		// Each part's level is read once and used for both its text and its icon, so the two
		// cannot disagree within one bind.
		val lLevel = mDevice.getBatteryLevel(TrekDevice.Side.LEFT)
		mDevice.getBatteryLevelString(lLevel).apply { leftBatteryTextView.text = this }
		mDevice.getBatteryIcon(TrekDevice.Side.LEFT, lLevel, showBattery).apply { leftBatteryImageView.setImageDrawable(this) }
		val rLevel = mDevice.getBatteryLevel(TrekDevice.Side.RIGHT)
		mDevice.getBatteryLevelString(rLevel).apply { rightBatteryTextView.text = this }
		mDevice.getBatteryIcon(TrekDevice.Side.RIGHT, rLevel, showBattery).apply { rightBatteryImageView.setImageDrawable(this) }
		val bLevel = mDevice.getBatteryLevel(TrekDevice.Side.BOX)
		mDevice.getBatteryLevelString(bLevel).apply { boxBatteryTextView.text = this }
		mDevice.getBatteryIcon(TrekDevice.Side.BOX, bLevel, showBattery).apply { boxBatteryImageView.setImageDrawable(this) }
		animateBatteries()
	}

	/**
	 * True only for state 4, which animateState handles before every other case.
	 */
	private val Int.notTwsPairedState get() = this == 4

	/**
	 * Cancels the mochi animation and hides it; animateState and onRecycle use it to stop the
	 * connect animation.
	 */
	fun hideMochi() {
		mochiView.run {
			// Does nothing unless the animation is running. INVISIBLE keeps the view's space in the layout.
			if(!isAnimating) return
			cancelAnimation()
			visibility = View.INVISIBLE
		}
	}

	/**
	 * Order matters: state 4 and state 3 both reset the connect UI and return before any layout
	 * animation. Every other state updates the text, then the mochi view and connect button, then
	 * animates the card to its connected or disconnected shape.
	 */
	private fun animateState() {
		device!!.let { mDevice ->
			if (mDevice.device.state.notTwsPairedState) {
				// The cast throws ClassCastException if the root's context is not an Activity.
				AlertDialog.Builder(rootView.context as Activity).run {
					setMessage(R.string.error_message_not_tws)
					setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
					show()
				}
				connectPending = false
				connectButton.visibility = View.VISIBLE
				hideMochi()
				return
			}
			if (mDevice.device.state == 3) {
				stateTextView.text = mDevice.getConnectionStatusString()
				connectPending = false
				connectButton.visibility = View.VISIBLE
				hideMochi()
				return
			} else stateTextView.text = mDevice.getConnectionStatusString()
			// Shows the mochi view only while a connect request is pending, and only if it is not
			// animating yet.
			if (connectPending) mochiView.run {
				if (!isAnimating) {
					visibility = View.VISIBLE
					playAnimation()
				}
			}
			if (mDevice.isConnected) {
				connectButton.visibility = View.INVISIBLE
				if (connectPending) {
					connectPending = false
					connectSent = true
					// Runs once per connect request: connectPending is cleared first, so later
					// state callbacks while connected skip this block. From 500 ms later the
					// screen opens once the firmware version is read.
					mDevice.device.launch(Dispatchers.IO) { readFirmwareVersion(mDevice.device) }
					mainHandler.postDelayed(DeferredActionRunnable(this, 0), 500)
				}
			} else if (connectPending) connectButton.visibility = View.INVISIBLE else {
				connectButton.visibility = View.VISIBLE
				hideMochi()
			}
			// Renaming is possible only while the device is connected.
			editNameButton.isEnabled = mDevice.isConnected
			val displayMetrics = rootView.resources.displayMetrics
			val goldColor = rootView.resources.getColor(R.color.gold, null)
			// The previous set is cancelled first so two sets never write the same properties at
			// the same time.
			animationSet?.cancel()
			animationSet = AnimatorSet().apply {
				// Each animator gets only an end value in dp, converted by AppUtils.dpToPx.
				// Example: going from connected to disconnected, the root goes from 196 to 104 dp,
				// the frame from 166 to 74 dp, and the earphone and box sizes drop to 0. The part
				// margins shift right by 24 dp: 77 to 101, 140 to 164, and 199 to 223.
				playTogether(ObjectAnimator.ofInt(this@DeviceCardHolder, rootViewHeightProperty, AppUtils.dpToPx(displayMetrics, if (mDevice.isConnected) 196 else 104)), ObjectAnimator.ofInt(this@DeviceCardHolder, frameHeightProperty, AppUtils.dpToPx(displayMetrics, if (mDevice.isConnected) 166 else 74)), ObjectAnimator.ofArgb(this@DeviceCardHolder, stateColorProperty, when (mDevice.isConnected) {
					true -> goldColor
					else -> Color.argb(255, 134, 134, 134)
				}), ObjectAnimator.ofInt(this@DeviceCardHolder, stateImageSizeProperty, AppUtils.dpToPx(displayMetrics, if (mDevice.isConnected) 15 else 10)), ObjectAnimator.ofInt(this@DeviceCardHolder, stateImageLeftProperty, AppUtils.dpToPx(displayMetrics, if (mDevice.isConnected) 0 else 20)), ObjectAnimator.ofInt(this@DeviceCardHolder, stateImageTopProperty, AppUtils.dpToPx(displayMetrics, if (mDevice.isConnected) 26 else 40)), ObjectAnimator.ofInt(this@DeviceCardHolder, stateTextLeftProperty, AppUtils.dpToPx(displayMetrics, if (mDevice.isConnected) 6 else 3)), ObjectAnimator.ofInt(this@DeviceCardHolder, nameLeftProperty, AppUtils.dpToPx(displayMetrics, if (mDevice.isConnected) 20 else 10)), ObjectAnimator.ofArgb(this@DeviceCardHolder, nameColorProperty, when (mDevice.isConnected) {
					true -> Color.argb(153, 255, 255, 255)
					else -> -1
				}), ObjectAnimator.ofInt(this@DeviceCardHolder, earphoneWidthProperty, AppUtils.dpToPx(displayMetrics, if (mDevice.isConnected) 53 else 0)), ObjectAnimator.ofInt(this@DeviceCardHolder, earphoneHeightProperty, AppUtils.dpToPx(displayMetrics, if (mDevice.isConnected) 48 else 0)), ObjectAnimator.ofInt(this@DeviceCardHolder, boxWidthProperty, AppUtils.dpToPx(displayMetrics, if (mDevice.isConnected) 67 else 0)), ObjectAnimator.ofInt(this@DeviceCardHolder, boxHeightProperty, AppUtils.dpToPx(displayMetrics, if (mDevice.isConnected) 50 else 0)), ObjectAnimator.ofInt(this@DeviceCardHolder, leftEarphoneLeftProperty, AppUtils.dpToPx(displayMetrics, if (mDevice.isConnected) 77 else 101)), ObjectAnimator.ofInt(this@DeviceCardHolder, rightEarphoneLeftProperty, AppUtils.dpToPx(displayMetrics, if (mDevice.isConnected) 140 else 164)), ObjectAnimator.ofInt(this@DeviceCardHolder, boxLeftProperty, AppUtils.dpToPx(displayMetrics, if (mDevice.isConnected) 199 else 223)), ObjectAnimator.ofInt(this@DeviceCardHolder, earphoneTopProperty, AppUtils.dpToPx(displayMetrics, if (mDevice.isConnected) 66 else 0)), ObjectAnimator.ofInt(this@DeviceCardHolder, boxTopProperty, AppUtils.dpToPx(displayMetrics, if (mDevice.isConnected) 66 else 2)))
				// One duration, read from resources, applies to every child animator in the set.
				duration = rootView.resources.getInteger(R.integer.animationDuration).toLong()
				// Captures the current property values as start points, so each tween begins where
				// the card is now.
				setupStartValues()
				start()
			}
			// Part fades are refreshed on every state change after the layout animation starts.
			animateBatteries()
		}
	}

	/**
	 * Rebinds so the battery icons are built again with the new flag.
	 */
	override fun setBatteryVisible(visible: Boolean) {
		showBattery = visible
		bindDevice()
	}

	/**
	 * Installs the callbacks, runs both update paths, then ends at once every animator they
	 * started, so an attached card jumps to its final layout. Only the root fade plays out.
	 */
	override fun onAttach() {
		device!!.let { mDevice ->
			mDevice.onStateChangedCallback = ::animateState
			mDevice.onModelChangedCallback = ::bindDevice
			// The flag is kept on the presenter, so views start at alpha 0 and fade in only the
			// first time that presenter is shown. On later attaches the root starts fully opaque.
			when (mDevice.isInitialized) {
				false -> {
					rootView.alpha = 0f
					editNameButton.alpha = 0f
					leftImageView.alpha = 0f
					rightImageView.alpha = 0f
					boxImageView.alpha = 0f
					leftBatteryGroup.alpha = 0f
					// Battery texts are set opaque while their groups start hidden, so the group
					// fade alone controls what shows.
					leftBatteryTextView.alpha = 1f
					rightBatteryGroup.alpha = 0f
					rightBatteryTextView.alpha = 1f
					boxBatteryGroup.alpha = 0f
					boxBatteryTextView.alpha = 1f
					mDevice.isInitialized = true
				}

				else -> rootView.alpha = 1f
			}
			// Not ended below, unlike the others, so this is the one fade that stays visible.
			rootFadeAnimator = animateAlpha(rootView, true)
			animateState()
			bindDevice()
			// end() jumps each started animator to its final values; the field is then cleared.
			animationSet?.run { if (isStarted) {
				end()
				animationSet = null
			} }
			editButtonAnimator?.run { if (isStarted) {
				end()
				editButtonAnimator = null
			} }
			leftAlphaAnimator?.run { if (isStarted) {
				end()
				leftAlphaAnimator = null
			} }
			rightAlphaAnimator?.run { if (isStarted) {
				end()
				rightAlphaAnimator = null
			} }
			boxAlphaAnimator?.run { if (isStarted) {
				end()
				boxAlphaAnimator = null
			} }
			leftGroupAnimator?.run { if (isStarted) {
				end()
				leftGroupAnimator = null
			} }
			rightGroupAnimator?.run { if (isStarted) {
				end()
				rightGroupAnimator = null
			} }
			boxGroupAnimator?.run { if (isStarted) {
				end()
				boxGroupAnimator = null
			} }
		}
	}

	/**
	 * The cast throws ClassCastException for any BaseItem that is not a DeviceStatusPresenter.
	 */
	override fun bind(device: BaseItem) {
		this.device = device as DeviceStatusPresenter
		onItemBound()
		// The active device is connected on bind, unless it already is, through the same click
		// path, which also marks the request pending.
		if (device.address == DeviceStore(rootView.context).activeDeviceAddress && !device.isConnected) connectButton.callOnClick()
	}

	/**
	 * Clearing the callbacks stops the presenter from calling into a holder that is off screen.
	 * Cancelling leaves the views at their current values.
	 */
	override fun onDetach() {
		device!!.run {
			onStateChangedCallback = null
			onModelChangedCallback = null
		}
		rootFadeAnimator?.cancel()
		rootFadeAnimator = null
		animationSet?.cancel()
		animationSet = null
		editButtonAnimator?.cancel()
		editButtonAnimator = null
		leftAlphaAnimator?.cancel()
		leftAlphaAnimator = null
		rightAlphaAnimator?.cancel()
		rightAlphaAnimator = null
		boxAlphaAnimator?.cancel()
		boxAlphaAnimator = null
		leftGroupAnimator?.cancel()
		leftGroupAnimator = null
		rightGroupAnimator?.cancel()
		rightGroupAnimator = null
		boxGroupAnimator?.cancel()
		boxGroupAnimator = null
	}

	/**
	 * Flags and queued handler posts are reset so a reused holder does not act on the previous
	 * device's connect.
	 */
	override fun onRecycle() {
		onItemUnbound()
		connectPending = false
		connectSent = false
		// A null token removes every callback and message queued on this handler.
		mainHandler.removeCallbacksAndMessages(null)
		hideMochi()
		device = null
	}

	/**
	 * Loads the alpha_to_one or alpha_to_zero animator, targets the view and starts it from its
	 * current alpha. It returns the animator so the caller can cancel it later.
	 */
	private fun animateAlpha(view: View, visible: Boolean) = AnimatorInflater.loadAnimator(rootView.context, if (visible) R.animator.alpha_to_one else R.animator.alpha_to_zero).apply {
		setTarget(view)
		setupStartValues()
		start()
	}

	/**
	 * Cancels every part fade, then starts new ones from the current alphas, based on which parts
	 * are enabled.
	 */
	private fun animateBatteries() = device!!.let { mDevice ->
		val leftEnabled = mDevice.isPartEnabled(TrekDevice.Side.LEFT)
		val rightEnabled = mDevice.isPartEnabled(TrekDevice.Side.RIGHT)
		val boxEnabled = mDevice.isPartEnabled(TrekDevice.Side.BOX)
		editButtonAnimator?.cancel()
		leftAlphaAnimator?.cancel()
		rightAlphaAnimator?.cancel()
		boxAlphaAnimator?.cancel()
		leftGroupAnimator?.cancel()
		rightGroupAnimator?.cancel()
		boxGroupAnimator?.cancel()
		// The rename button shows if either earphone is enabled.
		editButtonAnimator = animateAlpha(editNameButton, leftEnabled || rightEnabled)
		// A disabled earphone fades to half, not to zero, so it stays dimly visible. The box image
		// and the battery groups fade fully out instead.
		leftAlphaAnimator = AnimatorInflater.loadAnimator(rootView.context, if (leftEnabled) R.animator.alpha_to_one else R.animator.alpha_to_half).apply {
			setTarget(leftImageView)
			setupStartValues()
			start()
		}
		rightAlphaAnimator = AnimatorInflater.loadAnimator(rootView.context, if (rightEnabled) R.animator.alpha_to_one else R.animator.alpha_to_half).apply {
			setTarget(rightImageView)
			setupStartValues()
			start()
		}
		// Example: with the left earphone enabled and the right one and the box disabled, the left
		// image goes to one and the right to half, while the box image and the right and box
		// battery groups go to zero.
		boxAlphaAnimator = animateAlpha(boxImageView, boxEnabled)
		leftGroupAnimator = animateAlpha(leftBatteryGroup, leftEnabled)
		rightGroupAnimator = animateAlpha(rightBatteryGroup, rightEnabled)
		boxGroupAnimator = animateAlpha(boxBatteryGroup, boxEnabled)
	}
}
