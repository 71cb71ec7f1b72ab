/*
 * Opens a date picker set to today's date and writes the chosen date as year-month-day into the
 * host activity's R.id.birthDate field. That field must be a TextInputEditText in the hosting
 * activity's layout.
 */
package com.sollaza.websis.academics;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.sollaza.websis.R;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // The month from the picker counts from 0, so 1 is added, and month 0 is written as "01".
        // "%02d" pads only single digits, so a four-digit year is written as it is.
        String birthDate = String.format(Locale.getDefault(), "%02d", year)
                + "-" + String.format(Locale.getDefault(), "%02d", month + 1)
                + "-" + String.format(Locale.getDefault(), "%02d", day);

        TextInputEditText birthDateView = (TextInputEditText) getActivity()
                .findViewById(R.id.birthDate);
        birthDateView.setText(birthDate);
    }
}
