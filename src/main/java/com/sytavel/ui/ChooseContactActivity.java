/*
 * Lets the user pick one contact of a given type and attach it to the current vehicle. onResume
 * reads the contact type from the launch extras, loads the matching contacts in the background and
 * then fills the spinner. save sends the chosen contact through SaveTask, which refreshes and
 * stores the local data on success. The spinner holds a blank entry at position 0, so spinner
 * position i matches contactList entry i-1 for both tasks.
 */
package com.sytavel.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sytavel.R;
import com.sytavel.models.Contact;
import com.sytavel.utils.InternetConnection;
import com.sytavel.webservice.DataContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Choose a contact from list of available contacts activity
 */
public class ChooseContactActivity extends BaseActivity
{
	private TextView textViewContactPrompt;
	private TextView textViewContactEmail;

	private SaveTask saveTask = null;
	private Spinner spinner;

	private List<Contact> contactList;
	private int itemPos;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_contact);

		setProgressView(findViewById(R.id.save_status));
		spinner = (Spinner)findViewById(R.id.spinnerContact);
		textViewContactPrompt = (TextView)findViewById(R.id.TextViewContactPrompt);
		textViewContactEmail = (TextView)findViewById(R.id.TextViewContactEmail);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (getIntent().getExtras()!=null)
		{
			String contactType = getIntent().getExtras().getString("contactType");
			// Runs on every resume, so the list is reloaded each time the activity comes back to
			// the front.
			new GetContactListTask().execute(contactType);

			// update caption according to contact type
			String contactCaption = "3".equals(contactType) ? "assurance" : "assistance";
			textViewContactPrompt.setText("Mon "+contactCaption+" :");
			textViewContactEmail.setText( Html.fromHtml("Si votre "+contactCaption+" n'appara\ufffdt pas dans la liste, vous pouvez <a href=\"http://www.site.example\">envoyer une demande de cr\ufffdation par email</a>.") );

			// email to create contact support					
			final String kind = contactCaption;
			textViewContactEmail.setOnClickListener(new View.OnClickListener() 
			{
	            @Override
	            public void onClick(View v) 
	            {
	            	// email
	                Uri emailUri = Uri.parse(
							"mailto:contact@site.example" +
							"?subject=" + Uri.encode( "Demande de cr\ufffdation de contact" ) +
							"&body=" + Uri.encode( 
										"Bonjour,\n\n" +
										"Pouvez-vous ajouter l'" + kind + " suivante dans la liste des contacts :\n" +
										"- Nom =\n" +
										"- T\ufffdl\ufffdphone =\n\n" +
										"Merci par avance !\n") );
                	Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                	emailIntent.setData( emailUri );
                    try 
                    {
                    	// The chooser lets the user pick a mail app; if starting it throws, a
                    	// toast is shown instead.
                    	startActivity(Intent.createChooser(emailIntent, getString(R.string.label_sending_email)));
                    } 
                    catch (Exception e) 
                    {
            			Toast.makeText(getApplicationContext(), R.string.label_unable_open_email, Toast.LENGTH_LONG).show();
                    }  
	            }
	        });
		}
	}
	
	/**
	 * Adds the selected contact to the current vehicle
	 */
	public void save(View view)
	{
		// While a save is in progress, further taps do nothing until the task ends or is
		// cancelled.
		if (saveTask!=null) return;
		
		itemPos = spinner.getSelectedItemPosition();
		// Position 0 is the blank entry, so the spinner is reopened and the user is told to
		// choose.
		if (itemPos==0) 
		{
			// nothing selected 
			spinner.performClick();
			Toast.makeText(getApplicationContext(), R.string.label_choose_from_list, Toast.LENGTH_LONG).show();
		} 
		else 
		{
			// contact selected
			// add the contact to the vehicle on the server
			showProgress(true);
			saveTask = new SaveTask();
			saveTask.execute();
		}
	}
	
	/**
	 * Fill spinner with contacts and select it automatically
	 */
	private void updateContactList()
	{
		// no list was loaded (no connection)
		if (contactList == null) contactList = new ArrayList<Contact>();

		// Sorting before building the array keeps spinner order and contactList order the same,
		// which the itemPos - 1 lookup in SaveTask relies on.
		Collections.sort(contactList, new Comparator<Contact>() 
		{
            @Override
            public int compare(Contact c1, Contact c2) 
            {
                return c1.name.compareTo(c2.name);
            }
        });
		
		// One slot more than the list holds, for the blank first entry; an empty list gives a
		// spinner with only that blank entry.
		String[] array = new String[contactList.size()+1];
		array[0] = "";
		for (int i=0;i<contactList.size();i++) 
		{
			array[i+1] = contactList.get(i).name;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner_item, array);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(adapter);
		// Opens the dropdown as soon as the list is ready.
		spinner.performClick();
	}
	
	public class SaveTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... voids)
		{
			boolean success = false;
			if (InternetConnection.checkInternet(ChooseContactActivity.this))
			{
				// When offline, success stays false and nothing is sent.
				success = DataContext.addVehicleContact(DataContext.getCurrentVehicle(), contactList.get(itemPos - 1) );
			}

			if (success)
			{
				// The connection is checked again before refreshing; if it is lost after the add,
				// the save still counts as a success.
				if (InternetConnection.checkInternet(ChooseContactActivity.this))
				{
					// refresh user info
					DataContext.refresh();
				}
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			saveTask = null;

			// Local data is saved only after a successful add, and then the activity closes; on
			// failure it stays open so the user can try again.
			if (result)
			{
				// save local data
				DataContext.save();

				Toast.makeText(getApplicationContext(), R.string.label_update_thanks, Toast.LENGTH_LONG).show();
				finish();
			}
			else 
			{
				Toast.makeText(getApplicationContext(), R.string.label_unable_to_send_thanks_for_try, Toast.LENGTH_LONG).show();
			}
			
			showProgress(false);
		}

		@Override
		protected void onCancelled() 
		{
			saveTask = null;
			showProgress(false);
		}
	}
	
	private class GetContactListTask extends AsyncTask<String, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{
			// When offline, contactList becomes null, which updateContactList turns into an empty
			// list; the task always returns true, so onPostExecute fills the spinner either way.
			contactList = InternetConnection.checkInternet(ChooseContactActivity.this) ? 
					DataContext.getAllContacts(params[0]) : null;
			return true;
		}
		
		@Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            updateContactList();
        }

	}

}
