/*
 * Checks that the date picker clamps a picked date to its maximum and resizes its day wheel to the
 * month of the picked year, by setting a wheel directly and then asking the picker to recompute.
 */
package com.dorrotia.controlapp.ui;

import static org.junit.Assert.assertEquals;

import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import app.tasks.BaseActivity;
import ui.dialogs.CupertinoDatePicker;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

    @Test
    public void datePickerSnapsALaterDateToTheMaximumAndSizesTheMonth() {
        CupertinoDatePicker picker = new CupertinoDatePicker(activity);
        Calendar max = Calendar.getInstance();
        max.set(2024, Calendar.FEBRUARY, 10);
        picker.setMaxCalendar(max);
        Calendar start = Calendar.getInstance();
        start.set(2023, Calendar.FEBRUARY, 1);
        // February 2023 has 28 days, so the day wheel's top value checked next is 28.
        picker.setCalendar(start);
        NumberPicker day = picker.findViewById(com.dorrotia.controlapp.R.id.dayPicker);
        assertEquals(28, day.getMaxValue());

        ((NumberPicker) picker.findViewById(com.dorrotia.controlapp.R.id.yearPicker)).setValue(2025);
        // The test calls this itself after setting the year wheel; February 2025 is past the
        // maximum, so the date snaps to 10 February 2024, and 2024 being a leap year gives the day
        // wheel 29 values.
        picker.onPickerChanged();

        Calendar picked = picker.getCalendar();
        assertEquals(2024, picked.get(Calendar.YEAR));
        assertEquals(Calendar.FEBRUARY, picked.get(Calendar.MONTH));
        assertEquals(10, picked.get(Calendar.DAY_OF_MONTH));
        assertEquals(29, day.getMaxValue());
    }
}
