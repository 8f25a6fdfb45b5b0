/*
 * Commits picker changes when scrolling stops. Tag 0 updates the year flag, tag 1 the month flag,
 * and any other tag the day flag. Each flag is true only in the idle state, and reaching idle
 * calls onPickerChanged, so a fling is committed once, at its end.
 */
package ui.dialogs

import android.widget.NumberPicker

class PickerScrollListener(private val theDatePicker: CupertinoDatePicker, private val pickerIndex: Int) :
    NumberPicker.OnScrollListener {

    override fun onScrollStateChange(view: NumberPicker?, scrollState: Int) {
        when (pickerIndex) {
            0 -> {
                theDatePicker.yearScrolling = scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE
                if (theDatePicker.yearScrolling) {
                    theDatePicker.onPickerChanged()
                }
            }
            1 -> {
                theDatePicker.monthScrolling = scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE
                if (theDatePicker.monthScrolling) {
                    theDatePicker.onPickerChanged()
                }
            }
            else -> {
                theDatePicker.dayScrolling = scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE
                if (theDatePicker.dayScrolling) {
                    theDatePicker.onPickerChanged()
                }
            }
        }
    }
}
