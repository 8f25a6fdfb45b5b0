/*
 * Commits a value change right away only when the matching picker's idle flag is true. Changes
 * during a scroll are ignored here and committed by PickerScrollListener at idle. All flags start
 * false, so changes before the first scroll event are not committed here.
 */
package ui.dialogs

import android.widget.NumberPicker

class PickerValueListener(private val theDatePicker: CupertinoDatePicker, private val pickerIndex: Int) :
    NumberPicker.OnValueChangeListener {

    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        when (pickerIndex) {
            0 -> {
                if (theDatePicker.yearScrolling) {
                    theDatePicker.onPickerChanged()
                }
            }
            1 -> {
                if (theDatePicker.monthScrolling) {
                    theDatePicker.onPickerChanged()
                }
            }
            else -> {
                if (theDatePicker.dayScrolling) {
                    theDatePicker.onPickerChanged()
                }
            }
        }

    }
}
