/*
 * Collects date, odometer, price and invoice number for a maintenance entry on the current
 * vehicle, then sends it through DataContext on a background task. onResume fills the fields with
 * defaults from the vehicle's data. The date and odometer pickers write back into those fields
 * through their callbacks. addMaintenance validates the fields before starting the task, and the
 * task finishes the activity only when the add succeeds. While a submission runs, addTask stays
 * non-null, which blocks a second one.
 */
package com.sytavel.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.sytavel.R;
import com.sytavel.models.Maintenance;
import com.sytavel.models.Service;
import com.sytavel.models.Vehicle;
import com.sytavel.utils.DateHelper;
import com.sytavel.webservice.DataContext;

/**
 * Add maintenance activity
 */
public class AddMaintenanceActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, OdometerDialogFragment.OdometerDialogListener
{
	public Vehicle vehicle;
	public TextView editDate;
	public int defaultOdometer;
	public EditText editOdometer, editPrice, editInvoice;
	private AddMaintenanceTask addTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_maintenance);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Rebuilt on each resume, so the vehicle and caption follow the current data context when
		// the user comes back; a date already chosen is kept.
		vehicle = DataContext.getCurrentVehicle();
		TextView textCaption = (TextView) findViewById(R.id.maintenanceCaption);
		textCaption.setText( getMaintenanceCaption() );

		// date
		editDate = (TextView) findViewById(R.id.editTextDate);
		if (editDate.getText().length() == 0) editDate.setText( DateHelper.getDisplayShortDate(DateHelper.getToday()) );

		// odometer
		defaultOdometer = 1000;
		// The default is 1000 above the first entry in list order with a non-negative reading,
		// e.g. 52000 gives 53000; with no such entry it stays 1000.
		if (vehicle.maintenanceList.size() > 0)
		{
	        for (Maintenance m : vehicle.maintenanceList)
	        {
	        	if (m.odometer>=0)
	        	{
	        		defaultOdometer = m.odometer+1000;
	        		break;
	        	}
	        }
		}
		editOdometer = (EditText) findViewById(R.id.editTextOdometer);
		// An empty or unparsable field reads as -1, so that case and any value below the default
		// are replaced by the default on every resume.
		if (getOdometer()<defaultOdometer) editOdometer.setText( "" + defaultOdometer);
			
		// prix
		editPrice = (EditText) findViewById(R.id.editTextPrice);

		// numéro de facture
		editInvoice = (EditText) findViewById(R.id.editTextInvoice);
		editOdometer.requestFocus();
	}

	public void back(View view)
	{
		finish();
	}
	
	private String getMaintenanceCaption()
	{
		StringBuilder cs = new StringBuilder();
        for (Service s:vehicle.serviceList) 
        {
        	if (s.selected) { cs.append("\n"); cs.append(s.caption); } 
        }
        // Drops the newline added before the first caption; with no selected service the builder
        // is empty and the result is an empty string.
        cs.replace(0,1,"");
        return cs.toString();
	}

	public void selectServices(View view)
	{
		startActivity(new Intent(this, ServiceListActivity.class));
		// Finishing here removes this form from the back stack, so leaving the service list does
		// not return to it.
		finish();
	}
	
	public void pickDate(View view)
	{
		DatePickerFragment newFragment = new DatePickerFragment();
		newFragment.setDate( getDate() );
		newFragment.setListener(this);
		newFragment.show(getSupportFragmentManager(), "datePicker");		
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day)
	{
		// DatePicker months are zero-based, so one is added before building the date.
		editDate.setText(DateHelper.getDisplayShortDate(DateHelper.getDate(year, month+1, day)));
	}	
	
	public void pickOdometer(View view)
	{
		OdometerDialogFragment newFragment = new OdometerDialogFragment();		
		int odometer = getOdometer();
		// -1 means the field is empty or not a number, so the picker starts from the default
		// instead.
		if (odometer<0) odometer = defaultOdometer;
		newFragment.setOdometer(odometer);
		newFragment.show(getSupportFragmentManager(), "OdometerDialogFragment");		
	}
	
	public String getDate()
	{
		return DateHelper.getDate(editDate.getText().toString());
	}
	
	public int getOdometer()
	{
		try 
		{
			return Integer.parseInt(editOdometer.getText().toString());
		} 
		catch (Exception e) 
		{
			return -1;
		}
	}
	
	public double getPrice()
	{
		try 
		{
			return Double.parseDouble(editPrice.getText().toString());
		} 
		catch (Exception e) 
		{
			return -1;
		}
	}
	
	public String getInvoice()
	{
		String value = editInvoice.getText().toString();
		return value==null ? "" : value;
	}
	
	public void addMaintenance (View view)
	{
		// Reset errors.
		editOdometer.setError(null);
		editPrice.setError(null);

		boolean cancel = false;
		View focusView = null;
		
		if ( getOdometer()<0 )
		{
			editOdometer.setError(getString(R.string.invalid_km));
			focusView = editOdometer;
			cancel = true;
		}

		if ( getPrice()<0 )
		{
			editPrice.setError(getString(R.string.empty_invalid_amount));
			focusView = editPrice;
			cancel = true;
		}

		// When both checks fail, the price field gets focus because its check runs last.
		if (cancel) focusView.requestFocus();
		else if (addTask == null)
		{
			String date = DateHelper.getDate( editDate.getText().toString() );
			Maintenance m = new Maintenance("", date, "", "", getMaintenanceCaption(), "", getPrice(), getOdometer(), getInvoice() );
			addTask = new AddMaintenanceTask();
			addTask.execute(this, m);
		}
	}

	@Override
	public void onOdometerSet(int odometer)
	{
		// The odometer dialog reports thousands, so 45 becomes 45000; clearing the error removes
		// any message left by a failed validation.
		editOdometer.setText( "" + (odometer*1000) );
		editOdometer.setError(null);
	}
	
	private static class AddMaintenanceTask extends AsyncTask<Object, Integer, Boolean>
	{
		private Maintenance m;
		private AddMaintenanceActivity a;
		
		@Override
		protected Boolean doInBackground(Object... params) 
		{
			a = (AddMaintenanceActivity)params[0];
			m = (Maintenance)params[1];
		    return DataContext.addMaintenance(a.vehicle, m);
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			super.onPostExecute(success);
			// Cleared whether or not the add succeeded, so after a failure the activity stays open
			// and the user can submit again.
			a.addTask = null;
			if (success) a.finish();
		}
	}
	
}
