/*
 * Wires three NumberPickers found in a given view. Years run from 1900 to the current year and
 * months from 1 to 12. A change on the year or month wheel recomputes the day wheel's maximum.
 * initDate sets a start date, and getDate reads the three wheels back.
 */
package com.jallavan.cycares.datewheel;

import android.view.View;
import android.widget.NumberPicker;

import com.jallavan.cycares.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Year, month and day wheels in a date picker view; the day wheel follows the month's length.
 */
public class DateWheelView {

    public int screenHeight;

    private final NumberPicker yearWheel;
    private final NumberPicker monthWheel;
    private final NumberPicker dayWheel;

    public DateWheelView(View view) {
        yearWheel = (NumberPicker) view.findViewById(R.id.np_date_year);
        monthWheel = (NumberPicker) view.findViewById(R.id.np_date_month);
        dayWheel = (NumberPicker) view.findViewById(R.id.np_date_day);
        yearWheel.setMinValue(1900);
        yearWheel.setMaxValue(Calendar.getInstance().get(Calendar.YEAR));
        monthWheel.setMinValue(1);
        monthWheel.setMaxValue(12);
        dayWheel.setMinValue(1);
        NumberPicker.OnValueChangeListener monthLength = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDays();
            }
        };
        // The day wheel gets no listener, since picking a day does not change the month's length.
        yearWheel.setOnValueChangedListener(monthLength);
        monthWheel.setOnValueChangedListener(monthLength);
    }

    /**
     * month is 0-based, as Calendar gives it.
     */
    public void initDate(int year, int month, int day) {
        yearWheel.setValue(year);
        monthWheel.setValue(month + 1);
        // Sets the day maximum before the day value. NumberPicker clamps a value to its range, so
        // the other order could cut day 31 to the previous maximum.
        updateDays();
        dayWheel.setValue(day);
    }

    /**
     * yyyy-MM-dd
     */
    public String getDate() {
        // Year 2015, month 3 and day 7 give "2015-03-07"; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%04d-%02d-%02d", yearWheel.getValue(), monthWheel.getValue(), dayWheel.getValue());
    }

    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        // Day 1 is valid in every month. February 2016 gives a maximum of 29, February 2015 gives
        // 28.
        calendar.set(yearWheel.getValue(), monthWheel.getValue() - 1, 1);
        dayWheel.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }
}
