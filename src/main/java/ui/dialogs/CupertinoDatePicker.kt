/*
 * Combines three NumberPickers for year, month and day into one date view. It keeps a selected
 * date, caps it at a maximum date and reports each committed change to onDateSetListener. Each
 * picker has a PickerValueListener and a PickerScrollListener tagged 0, 1 or 2. The scroll
 * listener records whether its picker is idle, and changes are committed through onPickerChanged
 * only while that picker is idle. onPickerChanged always applies year, then month, then day,
 * because the day picker's range depends on the month and year already chosen.
 */
package ui.dialogs

import android.view.View
import android.widget.NumberPicker
import androidx.constraintlayout.widget.ConstraintLayout
import app.tasks.BaseActivity
import com.dorrotia.controlapp.R
import java.util.Calendar

class CupertinoDatePicker(context: BaseActivity) : ConstraintLayout(context) {
    // each flag is set while the matching picker is idle (not scrolling)
    var yearScrolling: Boolean = false
    var monthScrolling: Boolean = false
    var dayScrolling: Boolean = false

    /**
     * Receives the view and the year, the month (1 to 12) and the day, after any capping to the
     * maximum date.
     */
    var onDateSetListener: Function4<in CupertinoDatePicker, in Int, in Int, in Int, Void>? = null

    private val yearPicker: NumberPicker
    private val monthPicker: NumberPicker
    private val dayPicker: NumberPicker

    /**
     * The month is kept 1-based here and turned into Calendar's 0-based month each time a Calendar
     * is built.
     */
    private var selectedYear = 0
    private var selectedMonth = 1
    private var selectedDay = 1

    /**
     * With these defaults the maximum is year 9999, month 12, day 31, until maxCalendar is set.
     */
    private var maxYear = 9999
    private var maxMonth = 12
    private var maxDay = 31

    var calendar: Calendar
        get() {
            val other = Calendar.getInstance()
            other.set(selectedYear, selectedMonth - 1, selectedDay)
            return other
        }
        set(calendar) {
            setYear(calendar.get(Calendar.YEAR))
            setMonth(calendar.get(Calendar.MONTH) + 1)
            setDay(calendar.get(Calendar.DAY_OF_MONTH))
        }

    var maxCalendar: Calendar
        get() {
            val other = Calendar.getInstance()
            other.set(maxYear, maxMonth - 1, maxDay)
            return other
        }
        set(calendar) {
            maxYear = calendar.get(Calendar.YEAR)
            maxMonth = calendar.get(Calendar.MONTH) + 1
            maxDay = calendar.get(Calendar.DAY_OF_MONTH)
        }

    init {
        Calendar.getInstance()
        View.inflate(context, R.layout.view_cupertino_date_picker, this)

        this.yearPicker = findViewById<View>(R.id.yearPicker) as NumberPicker
        // The year picker allows 0 to 9999, the same as the default maximum year.
        yearPicker.minValue = 0
        yearPicker.maxValue = 9999
        this.yearPicker.setOnValueChangedListener(PickerValueListener(this, 0))
        this.yearPicker.setOnScrollListener(PickerScrollListener(this, 0))

        this.monthPicker = findViewById<View>(R.id.monthPicker) as NumberPicker
        monthPicker.minValue = 1
        monthPicker.maxValue = 12
        this.monthPicker.setOnValueChangedListener(PickerValueListener(this, 1))
        this.monthPicker.setOnScrollListener(PickerScrollListener(this, 1))

        this.dayPicker = findViewById<View>(R.id.dayPicker) as NumberPicker
        dayPicker.minValue = 1
        dayPicker.maxValue = 31
        this.dayPicker.setOnValueChangedListener(PickerValueListener(this, 2))
        this.dayPicker.setOnScrollListener(PickerScrollListener(this, 2))
    }

    private fun setYear(year: Int) {
        selectedYear = year
        yearPicker.value = selectedYear
    }

    private fun setMonth(month: Int) {
        selectedMonth = month
        monthPicker.value = selectedMonth

        val calendar = Calendar.getInstance()
        // Day 1 is used because the Calendar is lenient: with today's day of 31 and a short month,
        // it would roll into the next month and report the wrong length.
        calendar.set(selectedYear, selectedMonth - 1, 1)

        // Narrows the day range to the real length of the month; for example, February in a leap
        // year gives 29.
        this.dayPicker.maxValue = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    private fun setDay(day: Int) {
        selectedDay = day
        dayPicker.value = selectedDay
    }

    fun onPickerChanged() {
        // Nothing is committed or reported when all three pickers still match the stored fields.
        if (this.yearPicker.value == this.selectedYear
            && this.monthPicker.value == this.selectedMonth
            && this.dayPicker.value == this.selectedDay) {
            // user selected the same value, do nothing
            return
        }

        this.setYear(this.yearPicker.value)
        this.setMonth(this.monthPicker.value)
        this.setDay(this.dayPicker.value)

        // Both Calendars keep the current time of day, so the comparison below depends in practice
        // only on the date fields.
        val calendar = Calendar.getInstance()
        calendar.set(selectedYear, selectedMonth - 1, selectedDay)

        val maxDate = Calendar.getInstance()
        maxDate.set(maxYear, maxMonth - 1, maxDay)

        // A date later than the limit snaps all three pickers and fields back to the maximum year,
        // month and day.
        if (calendar > maxDate) {
            this.setYear(maxYear)
            this.setMonth(maxMonth)
            this.setDay(maxDay)
        }

        if (onDateSetListener != null) {
            onDateSetListener!!.invoke(this, selectedYear, selectedMonth, selectedDay)
        }
    }
}
