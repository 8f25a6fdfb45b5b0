/*
 * Models an equalizer with seven built-in presets, two user-editable custom presets and one tailor
 * slot, and stores itself as JSON. presetIndex picks the active gains: 0 to 6 select a built-in
 * row, -1 and -2 select custom slot 0 and 1, and -1001 selects the tailor gains. Each mutator
 * writes into the instance's arrays and then calls save, which serializes the whole object with
 * Gson into the "data" preferences under "forge_equalizer". A bare constructor leaves customGains
 * and customNames null, while most methods dereference them with !!; createDefault fills them.
 */
package app.model2

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.forge.ForgeEqualizerActivity

class Equalizer2 {

	/**
	 * Holds a single gain value.
	 */
	data class Item(val gain: Double)

	companion object {
		/**
		 * The preset index for Tailor ID.
		 */
		const val TAILOR_ID_PRESET_INDEX = -1001

		/**
		 * The preset index for custom.
		 */
		const val CUSTOM_PRESET_INDEX = -1

		/**
		 * The number of bands.
		 */
		const val BAND_COUNT = 7

		private const val DEFAULT_PRESET_INDEX = 0

		/**
		 * The size of this array fixes the number of custom slots at two; createDefault, isValid
		 * and getCustomName all size or index by it.
		 */
		private val DEFAULT_CUSTOM_PRESET_NAMES =
			intArrayOf(
				R.string.equalizer_custom_1,
				R.string.equalizer_custom_2,
			)

		/**
		 * Each band accepts gains from -6.0 to +6.0 inclusive; isValid rejects custom and tailor
		 * gains outside this range.
		 */
		private val BAND_MINIMUM_GAINS = DoubleArray(BAND_COUNT) { -6.0 }
		private val BAND_MAXIMUM_GAINS = DoubleArray(BAND_COUNT) { 6.0 }

		private val PRESET_GAINS =
			arrayOf(
				// 默认
				doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0),
				// 人声
				doubleArrayOf(+4.0, -3.0, 0.0, 0.0, +6.0, +4.0, 0.0),
				// 低音提升 +6 -6 0 -2 -1 0 0
				doubleArrayOf(+6.0, -6.0, 0.0, -2.0, -1.0, 0.0, 0.0),
				// 淡雅
				doubleArrayOf(0.0, 0.0, 0.0, +3.0, -1.0, -3.0, -3.0),
				// 播客
				doubleArrayOf(-3.0, 0.0, 0.0, 0.0, 3.0, 0.0, -3.0),
				// 摇滚
				doubleArrayOf(+5.0, -6.0, 0.0, +0.0, 0.0, +3.0, +3.0),
				// 增强模式
				doubleArrayOf(+4.0, +4.0, +5.0, +5.0, +6.0, +6.0, +5.0),
			)

		private val PRESET_NAMES =
			intArrayOf(
				R.string.equalizer_default,
				R.string.equalizer_vocal,
				R.string.equalizer_bass_boost,
				R.string.equalizer_mild,
				R.string.equalizer_podcast,
				R.string.equalizer_rock,
				R.string.equalizer_booster_mode,
			)

		/**
		 * These getters return the same array instances, so writing into them changes the shared
		 * preset tables.
		 */
		val bandMaximumGains get() = BAND_MAXIMUM_GAINS
		val bandMinimumGains get() = BAND_MINIMUM_GAINS
		val presetGains get() = PRESET_GAINS
		val presetNames get() = PRESET_NAMES

		fun createDefault() =
			Equalizer2().also {
				it.presetIndex = DEFAULT_PRESET_INDEX
				// Both custom slots start as copies of the default row, so every band is 0.0.
				it.customGains = Array(DEFAULT_CUSTOM_PRESET_NAMES.size) { DoubleArray(BAND_COUNT) }
				for (i in 0 until BAND_COUNT) {
					it.customGains!![0][i] = PRESET_GAINS[DEFAULT_PRESET_INDEX][i]
				}
				for (i in 0 until BAND_COUNT) {
					it.customGains!![1][i] = PRESET_GAINS[DEFAULT_PRESET_INDEX][i]
				}
				// A null name means getCustomName falls back to the localized default label.
				it.customNames = arrayOfNulls(DEFAULT_CUSTOM_PRESET_NAMES.size)
			}
	}

	var presetIndex = 0
		private set
	var nonTailorPresetIndex = 0
		private set

	private var customGains: Array<DoubleArray>? = null
	private var customNames: Array<String?>? = null
	private var originalTailorGains: DoubleArray? = null
	private var tailorGains: DoubleArray? = null

	fun getCustomName(context: Context, index: Int) =
		customNames!![index]
			?: context.getString(DEFAULT_CUSTOM_PRESET_NAMES[index])

	fun getCurrentCustomName(activity: ForgeEqualizerActivity) =
		getCustomName(activity, CUSTOM_PRESET_INDEX - presetIndex)

	fun getCustomNames(context: Context) = customNames!!.indices.map { getCustomName(context, it) }
		.toTypedArray()

	val currentGains
		get() =
			when (presetIndex) {
				// Returns the live array, not a copy, so the tailor and custom branches reflect
				// later setGain calls.
				TAILOR_ID_PRESET_INDEX -> tailorGains!!
				CUSTOM_PRESET_INDEX - 1 -> customGains!![1]
				CUSTOM_PRESET_INDEX -> customGains!![0]
				else -> PRESET_GAINS[presetIndex]
			}

	val hasTailorId get() = tailorGains != null

	fun isCustomPreset() =
		presetIndex == CUSTOM_PRESET_INDEX || presetIndex == CUSTOM_PRESET_INDEX - 1

	val isTailorId get() = presetIndex == TAILOR_ID_PRESET_INDEX

	val isValid: Boolean
		get() {
			if ((presetIndex == CUSTOM_PRESET_INDEX) ||
				(presetIndex == CUSTOM_PRESET_INDEX - 1) ||
				(presetIndex in PRESET_GAINS.indices) ||
				(presetIndex == TAILOR_ID_PRESET_INDEX)
			) {
				if ((nonTailorPresetIndex == CUSTOM_PRESET_INDEX) ||
					(nonTailorPresetIndex == CUSTOM_PRESET_INDEX - 1) ||
					(nonTailorPresetIndex in PRESET_GAINS.indices)
				) {
					// After both indices pass, the custom data must be exactly two arrays of seven
					// bands each.
					if ((customGains == null) || ((customGains!!.size != DEFAULT_CUSTOM_PRESET_NAMES.size) || ((customGains!![0].size != BAND_COUNT) || (customGains!![1].size != BAND_COUNT)))) {
						return false
					}
					if (customNames == null || customNames!!.size != DEFAULT_CUSTOM_PRESET_NAMES.size) {
						return false
					}
					for (i in 0 until BAND_COUNT) {
						if (customGains!![0][i] < BAND_MINIMUM_GAINS[i]) {
							return false
						}
						if (customGains!![0][i] > BAND_MAXIMUM_GAINS[i]) {
							return false
						}
						if (customGains!![1][i] < BAND_MINIMUM_GAINS[i]) {
							return false
						}
						if (customGains!![1][i] > BAND_MAXIMUM_GAINS[i]) {
							return false
						}
					}
					for (customName in customNames!!) {
						// A null name is allowed because it shows the default label, but an empty
						// string fails validation.
						if (customName != null && customName.isEmpty()) {
							return false
						}
					}
					// Tailor arrays are optional and are only checked when present.
					if (tailorGains != null) {
						if (tailorGains!!.size != BAND_COUNT) {
							return false
						}
						for (i in 0 until BAND_COUNT) {
							if (tailorGains!![i] < BAND_MINIMUM_GAINS[i]) {
								return false
							}
							if (tailorGains!![i] > BAND_MAXIMUM_GAINS[i]) {
								return false
							}
						}
					}
					if (originalTailorGains != null) {
						if (originalTailorGains!!.size != BAND_COUNT) {
							return false
						}
						for (i in 0 until BAND_COUNT) {
							if (originalTailorGains!![i] < BAND_MINIMUM_GAINS[i]) {
								return false
							}
							if (originalTailorGains!![i] > BAND_MAXIMUM_GAINS[i]) {
								return false
							}
						}
					}
					return true
				}
			}
			return false
		}

	fun resetTailorGains(activity: ForgeEqualizerActivity) {
		// Does nothing if applyTailor has never run.
		originalTailorGains?.let {
			applyGains(activity, it)
		}
	}

	fun save(context: Context) {
		context
			.getSharedPreferences("data", Context.MODE_PRIVATE)
			.edit {
				putString("forge_equalizer", Gson().toJson(this@Equalizer2))
			}
	}

	fun setCustomName(
		presetIndex: Int,
		activity: ForgeEqualizerActivity,
		name: String,
	) {
		customNames!![presetIndex] = name
		this.save(activity)
	}

	fun renameCurrentCustom(
		activity: ForgeEqualizerActivity,
		name: String,
	) {
		this.setCustomName(CUSTOM_PRESET_INDEX - presetIndex, activity, name)
	}

	fun setGain(
		activity: ForgeEqualizerActivity,
		bandIndex: Int,
		value: Double,
	) {
		if (presetIndex == TAILOR_ID_PRESET_INDEX) {
			// Edits tailorGains in place, so isTailorUnchanged turns false until the values match
			// originalTailorGains again.
			tailorGains!![bandIndex] = value
		} else {
			(customGains!![CUSTOM_PRESET_INDEX - presetIndex])[bandIndex] = value
		}

		this.save(activity)
	}

	fun applyGains(
		context: Context,
		gains: DoubleArray,
	) {
		if (presetIndex == TAILOR_ID_PRESET_INDEX) {
			// Stores a copy so later changes to the caller's array do not reach the saved tailor
			// gains.
			tailorGains = gains.copyOf()
		} else {
			// Copies into the existing custom preset array.
			val target = customGains!![CUSTOM_PRESET_INDEX - presetIndex]
			// gains must hold at least BAND_COUNT values; any extra entries are ignored.
			for (i in 0 until BAND_COUNT) {
				target[i] = gains[i]
			}
		}

		this.save(context)
	}

	fun applyTailor(
		context: Context,
		gains: DoubleArray,
		leftMainGains: DoubleArray,
	) {
		// Set before applyGains so that call writes tailorGains rather than a custom slot;
		// nonTailorPresetIndex keeps its previous value.
		presetIndex = TAILOR_ID_PRESET_INDEX
		// Pads the missing upper bands with default values: if leftMainGains has 5 entries, this
		// takes default bands 5 and 6 (both 0.0), giving 7 bands in total.
		val rightMainGains = PRESET_GAINS[0].copyOfRange(leftMainGains.size, PRESET_GAINS[0].size)
		originalTailorGains = gains + rightMainGains

		applyGains(context, leftMainGains + rightMainGains)
	}

	/**
	 * contentEquals treats two null arrays as equal, so this is true before any tailor has been
	 * applied.
	 */
	val isTailorUnchanged get() = tailorGains.contentEquals(originalTailorGains)

	fun setPresetIndex(
		context: Context,
		presetIndex: Int,
	) {
		this.presetIndex = presetIndex
		// Records the last non-tailor choice; selecting the tailor preset leaves it unchanged.
		if (!isTailorId) {
			nonTailorPresetIndex = this.presetIndex
		}
		this.save(context)
	}
}
