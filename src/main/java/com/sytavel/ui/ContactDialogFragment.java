/*
 * Lists the current vehicle's contacts in a dialog and hands the tapped one to the host activity.
 * The host must implement the listener interface, or attaching fails with a ClassCastException.
 * The contact is read from the adapter at the clicked position, not from the vehicle's list
 * directly, so what is reported matches the row shown.
 */
package com.sytavel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.sytavel.adapter.ContactListAdapter;
import com.sytavel.models.Contact;
import com.sytavel.webservice.DataContext;

/**
 * Vehicle contact dialog
 */
public class ContactDialogFragment extends DialogFragment
{
	private ContactDialogListener mListener;
	private Activity activity;

	public interface ContactDialogListener
	{
		public void onContactClick(Contact contact);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.activity = activity;
		try
		{
			mListener = (ContactDialogListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement ContactDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    final ContactListAdapter ca = new ContactListAdapter(activity, DataContext.getCurrentVehicle().contactList);
	    builder.setAdapter(ca, new DialogInterface.OnClickListener()
	    {
	    	public void onClick(DialogInterface dialog, int item)
	        {
	    		Contact contact = ca.getContact(item);
				mListener.onContactClick(contact);
	        }
	    });

	    AlertDialog d = builder.create();
	    // Tapping outside closes the dialog without calling onContactClick.
	    d.setCanceledOnTouchOutside(true);
		return d;
	}

}
