/*
 * Offers call options for the contact held as selected in DataContext, with the dialog titled by
 * that contact's caption. The list always holds a call-now row. A second row is added only when
 * the contact's callback flag is 1. A tap tells the host activity, which must implement the
 * listener interface, whether the tapped row is that callback row.
 */
package com.sytavel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.sytavel.R;
import com.sytavel.adapter.ContactListAdapter;
import com.sytavel.models.Contact;
import com.sytavel.webservice.DataContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Call dialog
 */
public class CallDialogFragment extends DialogFragment
{
	private CallDialogListener mListener;
	private Activity activity;

	public interface CallDialogListener
	{
		public void onCallClick(boolean callback);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.activity = activity;
		try
		{
			mListener = (CallDialogListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement CallDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View titleView = activity.getLayoutInflater().inflate(R.layout.fragment_title, null);
		TextView textViewTitle = (TextView) titleView.findViewById(R.id.textViewTitle);
		final Contact contact = DataContext.getSelectedContact();
		textViewTitle.setText(contact.caption);
		builder.setCustomTitle(titleView);
		
		final List<Contact> contactList = new ArrayList<Contact>();
		// This row is built with callback 0, so tapping it reports false; its text appends the
		// contact's link to the label.
		contactList.add(new Contact("", "C", getString(R.string.label_call_now) + contact.link, "", 0, ""));
		if (contact.callback == 1) contactList.add(new Contact("", "B", getString(R.string.label_thanks_to_call), "", 1, ""));

		builder.setAdapter(new ContactListAdapter(activity, contactList), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				// The clicked index maps straight into contactList because the adapter was built
				// from that same list.
				mListener.onCallClick (contactList.get(item).callback ==1 );
			}
		});

	    AlertDialog d = builder.create();
	    d.setCanceledOnTouchOutside(true);
		return d;
	}
	
}
