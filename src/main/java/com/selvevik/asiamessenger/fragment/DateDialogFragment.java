/*
 * Shows a date picker for a birth date and hands the chosen date to the hosting activity, which
 * must implement ItemActionListener. The picker opens on selectedDate if it holds a day/month/year
 * date. Otherwise it opens on today minus thirteen years and one day. A pick is accepted only if
 * it falls before the moment thirteen years ago. An accepted date is stored zero-padded in
 * selectedDate and sent to the listener; a rejected one shows an error snackbar.
 */
package com.selvevik.asiamessenger.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.callback.ItemActionListener;
import com.selvevik.asiamessenger.utils.SnackbarUtils;

import java.util.Calendar;

public class DateDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    ItemActionListener dateListener;
    String selectedDate = "";

    public @Override Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // The values "0", the date_of_birth placeholder text and "" all mean that no date has been
        // picked yet.
        if (!selectedDate.equals("0") && !selectedDate.equals(getString(R.string.date_of_birth)) && !selectedDate.equals("")) {
            String dateParts[] = selectedDate.split("/");
            day = Integer.parseInt(dateParts[0]);
            month = Integer.parseInt(dateParts[1]);
            year = Integer.parseInt(dateParts[2]);
            // Calendar months are zero-based, so the "03" in "15/03/1990" becomes 2.
            month = month - 1;
        } else {
            day = day - 1;
            year = year - 13;
        }

        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        Calendar selectedC = Calendar.getInstance();
        selectedC.set(year, month, day);
        // c is now minus thirteen years, so a birth date twelve years back shows valid_date and
        // one fourteen years back passes.
        c.add(Calendar.YEAR, -13);
        long currentAge = c.getTimeInMillis();
        long enteredAge = selectedC.getTimeInMillis();
        if (enteredAge < currentAge) {
            // Converts back to one-based and pads, so day 5, month index 2 and year 1990 become
            // "05/03/1990".
            month = month + 1;
            String datee = Integer.toString(day);
            String monthString = Integer.toString(month);
            if (month < 10) {
                monthString = "0" + month;
            }
            if (day < 10) {
                datee = "0" + day;
            }
            selectedDate = datee + "/" + monthString + "/" + year;
            dateListener.onAction(datee, monthString, year);
        } else {
            SnackbarUtils.showErrorSnackbar(getActivity(), getString(R.string.valid_date));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // onDateSet depends on dateListener being set here. A host activity that does not
            // implement ItemActionListener fails at attach time instead of later.
            dateListener = (ItemActionListener) activity;
        } catch (ClassCastException e) {
            // The hosting activity does not implement the listener interface
            throw new ClassCastException(activity.toString()
                    + " must implement onSomeEventListener");
        }
    }
}
