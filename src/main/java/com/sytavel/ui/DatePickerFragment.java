/*
 * Shows a date picker opened on the date string given through setDate and reports the choice to
 * the listener given through setListener. Both must be set before the dialog is created, since
 * onCreateDialog reads them.
 */
package com.sytavel.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.sytavel.utils.DateHelper;

import java.util.Calendar;

/**
 * Date picker fragment
 */
public class DatePickerFragment extends DialogFragment 
{
	private String date;
	private DatePickerDialog.OnDateSetListener listener;
	
	public void setDate(String date)
	{
		this.date = date;
	}
	
	public void setListener(DatePickerDialog.OnDateSetListener listener)
	{
		this.listener = listener;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        int year = DateHelper.getYear(date);
        int month = DateHelper.getMonth(date);
        int day = DateHelper.getDay(date);

        // if a date is specified show in date picker dialog, otherwise set today's date 
        if (year==0 || month==0 || day==0)
        {
            // A zero year, month or day from DateHelper makes the picker fall back to today.
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            // Calendar months are zero-based; one is added to match DateHelper's one-based months.
            month = c.get(Calendar.MONTH) + 1;
            day = c.get(Calendar.DAY_OF_MONTH);
        }
        
        // Converted back to zero-based for the dialog, e.g. month 3 is passed as 2.
        return new DatePickerDialog(getActivity(), listener, year, month-1, day);
    }
}
