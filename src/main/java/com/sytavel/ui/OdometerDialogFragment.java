/*
 * A dialog that lets the user pick a mileage in thousands of kilometres with a number picker
 * running from 1 to 999. The caller sets the starting kilometres with setOdometer before showing
 * it. Apply hands the picked thousands to the host activity, which must implement
 * OdometerDialogListener. Devices before Honeycomb get a separate layout and a library picker, and
 * each step branches on the SDK version so only the matching picker field is used.
 */
package com.sytavel.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.sytavel.R;

public class OdometerDialogFragment
	extends DialogFragment
{

	/**
	 * Held in kilometres, not thousands; it must be set before the dialog is created, since
	 * onCreateDialog reads it.
	 */
	private int odometer;
	private NumberPicker numberPicker;
	/**
	 * Used instead of numberPicker below Honeycomb; only one of the two is ever set.
	 */
	private net.simonvt.numberpicker.NumberPicker oldNumberPicker;

	public void setOdometer(int km)
	{
		odometer = km;
	}

	public interface OdometerDialogListener
	{
		void onOdometerSet(int value);
	}

	private OdometerDialogListener mListener;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try {
			// Fails at once with a clear message when the host activity lacks the listener.
			mListener = (OdometerDialogListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OdometerDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView;
		// Both layouts must give the picker the id numberPickerOdometer, which the setup methods
		// look up.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			dialogView = inflater.inflate(R.layout.fragment_odometer, null);
		else
			dialogView = inflater.inflate(R.layout.fragment_old_odometer, null);
		builder.setView(dialogView);

		builder.setTitle(getString(R.string.kilometer));
		setupNumberPicker(dialogView);

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});

		builder.setPositiveButton(R.string.label_apply, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Passes thousands, not kilometres: picking 12 sends 12, and the listener does any
				// scaling.
				mListener.onOdometerSet(getNumberPickerValue());
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		return alertDialog;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupNumberPicker(View v)
	{
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			numberPicker = (NumberPicker) v.findViewById(R.id.numberPickerOdometer);
			numberPicker.setFocusable(true);
			numberPicker.setFocusableInTouchMode(true);
			numberPicker.setMinValue(1);
			numberPicker.setMaxValue(999);
			// odometer / 1000 is integer division, so 12999 km shows as 12. MissingDataActivity
			// raises anything below 1000 to 1000 first, so its value is at least 1.
			numberPicker.setValue(Math.round(odometer / 1000));
		}
		else {
			setupOldNumberPicker(v);
		}
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	private void setupOldNumberPicker(View v)
	{
		oldNumberPicker = (net.simonvt.numberpicker.NumberPicker) v.findViewById(R.id.numberPickerOdometer);
		oldNumberPicker.setFocusable(true);
		oldNumberPicker.setFocusableInTouchMode(true);
		oldNumberPicker.setMinValue(1);
		oldNumberPicker.setMaxValue(999);
		// Same range and starting value as the newer picker.
		oldNumberPicker.setValue(Math.round(odometer / 1000));
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private int getNumberPickerValue()
	{
		// Reads whichever picker the setup step filled in for this SDK version.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return numberPicker.getValue();
		}
		else {
			return getOldNumberPickerValue();
		}
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	private int getOldNumberPickerValue()
	{
		return oldNumberPicker.getValue();
	}
}
