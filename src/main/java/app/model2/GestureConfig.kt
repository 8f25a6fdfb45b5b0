package app.model2

import com.dorrotia.controlapp.R

/**
 * Configuration for gesture actions on the buds.
 */
class GestureConfig(
	private val left: EqBand,
	private val right: EqBand,
) {
	/**
	 * Get the config for the specified side.
	 *
	 * @param side The side of the buds.
	 * @return The gesture config.
	 */
	fun getSide(side: Int) = if (side == 0) left else right

	/**
	 * @return The gesture config for the left side.
	 */
	val left2 get() = left

	/**
	 * @return The gesture config for the right side.
	 */
	val right2 get() = right

	/**
	 * Convert to a byte array.
	 *
	 * @return The GESTURE data.
	 */
	fun toByteArray(): ByteArray {
		// Each toBytes() gives 3 bytes, in the order double click, triple click, long press.
		val left = this.left.toBytes()
		val right = this.right.toBytes()

		// The 3 bytes from left, followed by the 3 bytes from right.
		val data = left.copyOf(6)
		// copyOf(6) zero-pads left to 6 bytes, and right then fills indices 3..5. The default
		// config gives [4,5,1,8,6,7].
		System.arraycopy(right, 0, data, 3, 3)

		return data
	}

	/**
	 * Represents the action for touch/buttons.
	 *
	 * @property value The byte value of the gesture action.
	 * @see GestureConfig
	 */
	enum class GestureAction(
		val value: Byte,
	) {
		/**
		 * None action.
		 */
		NONE(0x0),

		/**
		 * Toggles countdown.
		 */
		TOGGLE_COUNTDOWN(0x1),

		/**
		 * Skips to the previous song.
		 */
		SKIP_PREVIOUS(0x2),

		/**
		 * Skips to the next song.
		 */
		SKIP_NEXT(0x3),

		/**
		 * Turns the volume up.
		 */
		VOLUME_UP(0x4),

		/**
		 * Turns the volume down.
		 */
		VOLUME_DOWN(0x5),

		/**
		 * Opens the voice assistant.
		 */
		VOICE_ASSISTANT(0x6),

		/**
		 * Toggles ANC.
		 */
		TOGGLE_ANC(0x7),

		/**
		 * Toggles play.
		 */
		TOGGLE_PLAY(0x8),

		/**
		 * Toggles gaming mode.
		 */
		TOGGLE_GAMING_MODE(0x9),

		/**
		 * Toggles mute.
		 */
		TOGGLE_MUTE(0xA),

		/**
		 * Turns off ANC.
		 */
		TURN_OFF_ANC(0xB);

		companion object {
			fun fromValue(value: Byte): GestureAction? {
				// This is a linear scan over the entries. Any byte not listed, such as 0x0C or a
				// negative value, gives null.
				GestureAction
					.entries
					.forEach {
						if (it.value == value) {
							return it
						}
					}
				return null
			}
		}
	}

	/**
	 * Represent the touch gesture.
	 *
	 * @property value The byte value of the gesture action type.
	 * @see GestureConfig
	 */
	enum class ButtonActionType(
		val value: Byte,
	) {
		/**
		 * Double click.
		 */
		CLICK_TWICE(0x1),

		/**
		 * Triple click.
		 */
		CLICK_THRICE(0x2),

		/**
		 * Long press.
		 */
		LONG_PRESS(0x3);

		companion object
	}

	/**
	 * Represents the action configuration for each touch gesture for a single EarBud.
	 *
	 * @property clickTwice The action to perform for a double click.
	 * @property clickThrice The action to perform for a triple click.
	 * @property longPress The action to perform for a long press.
	 * @see GestureConfig
	 */
	class EqBand(
		private var clickTwice: GestureAction,
		private var clickThrice: GestureAction,
		private var longPress: GestureAction,
	) {
		/**
		 * Needs at least 3 bytes, and extra bytes are ignored. Unrecognised values become NONE, so
		 * parsing never rejects an action byte.
		 */
		constructor(bytes: ByteArray) : this(
			GestureAction.fromValue(bytes[0]) ?: GestureAction.NONE,
			GestureAction.fromValue(bytes[1]) ?: GestureAction.NONE,
			GestureAction.fromValue(bytes[2]) ?: GestureAction.NONE,
		)

		/**
		 * Get the action for the specified gesture.
		 */
		fun getAction(gesture: ButtonActionType) =
			when (gesture) {
				// Both this when and the one in setAction are exhaustive, so a new
				// ButtonActionType must be handled in each.
				ButtonActionType.CLICK_TWICE -> this.clickTwice
				ButtonActionType.CLICK_THRICE -> this.clickThrice
				ButtonActionType.LONG_PRESS -> this.longPress
			}

		/**
		 * @return The action for triple click.
		 */
		fun getClickThrice() = this.clickThrice

		/**
		 * @return The action for double click.
		 */
		fun getClickTwice() = this.clickTwice

		/**
		 * @return The action for long press.
		 */
		fun getLongPress() = this.longPress

		/**
		 * Set the action for the specified gesture.
		 */
		fun setAction(
			gesture: ButtonActionType,
			action: GestureAction,
		) {
			when (gesture) {
				ButtonActionType.CLICK_TWICE -> this.clickTwice = action
				ButtonActionType.CLICK_THRICE -> this.clickThrice = action
				ButtonActionType.LONG_PRESS -> this.longPress = action
			}
		}

		/**
		 * Convert to a byte array.
		 *
		 * @return The GESTURE data.
		 */
		fun toBytes() = byteArrayOf(clickTwice.value, clickThrice.value, longPress.value)
	}

	/**
	 * This single instance is shared. Calling setAction on a band from defaultConfig changes the
	 * default for every caller.
	 */
	companion object {
			private val DEFAULT_CONFIG =
				GestureConfig(
					left = EqBand(GestureAction.VOLUME_UP, GestureAction.VOLUME_DOWN, GestureAction.TOGGLE_COUNTDOWN),
					right = EqBand(GestureAction.TOGGLE_PLAY, GestureAction.VOICE_ASSISTANT, GestureAction.TOGGLE_ANC),
				)

			private var excludedActions: List<GestureAction> = emptyList()

			/**
			 * The default gesture config.
			 */
			val defaultConfig get() = DEFAULT_CONFIG

			/**
			 * The excluded gesture actions.
			 */
			val excludedActions2 get() = excludedActions
			/**
			 * Replaces the whole list rather than adding to it. It is empty until called.
			 */
			fun configureExcludedActions(actions: List<GestureAction>) {
				this.excludedActions = actions
			}

			/**
			 * Retrieves the string resource ID associated with a gesture action label.
			 *
			 * @param action the gesture action value to look up.
			 * @return the resource ID of the string to display for this action.
			 */
			fun getLabelResId(action: GestureAction): Int {
				// Exhaustive, so every new GestureAction needs a label here.
				return when (action) {
					GestureAction.NONE -> R.string.none
					GestureAction.TOGGLE_COUNTDOWN -> R.string.toggle_countdown
					GestureAction.SKIP_PREVIOUS -> R.string.skip_previous
					GestureAction.SKIP_NEXT -> R.string.skip_next
					GestureAction.VOLUME_UP -> R.string.volume_up
					GestureAction.VOLUME_DOWN -> R.string.volume_down
					GestureAction.VOICE_ASSISTANT -> R.string.voice_assistant
					GestureAction.TOGGLE_ANC -> R.string.toggle_anc
					GestureAction.TOGGLE_PLAY -> R.string.toggle_play
					GestureAction.TOGGLE_GAMING_MODE -> R.string.toggle_gaming_mode
					GestureAction.TOGGLE_MUTE -> R.string.toggle_mute
					GestureAction.TURN_OFF_ANC -> R.string.turn_off_anc
				}
			}
	}
}
