/*
 * Shows a two-option dialog and reports which option was tapped to the host activity. onAttach
 * binds the host as the listener, so the host must implement the listener interface. The views in
 * onCreateDialog then call onChoice with 1 or 2 and close the dialog.
 */
package com.sytavel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.sytavel.R;

/**
 * Maintenance add choice dialog
 */
public class AddMaintChoiceDialogFragment extends DialogFragment
{
	private AddMaintChoiceDialogListener mListener;

	public interface AddMaintChoiceDialogListener
	{
		public void onChoice(int choice);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// Failing the cast here, rather than when a choice is tapped, exposes a host that
			// lacks the interface as soon as the dialog is attached.
			mListener = (AddMaintChoiceDialogListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement AddMaintChoiceDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_add_maint_choice, null);
	    builder.setView(v);
	    final AlertDialog dialog = builder.create();
	    // Tapping outside dismisses the dialog without any onChoice call.
	    dialog.setCanceledOnTouchOutside(true);
	    
		v.findViewById( R.id.choice1 ).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				mListener.onChoice(1);
				dialog.dismiss();
			}
		});

		v.findViewById( R.id.choice2 ).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				mListener.onChoice(2);
				dialog.dismiss();
			}
		});
		
		return dialog;
	}
	
}
