/*
 * Walks the user through each vehicle that DataContext reports as missing data, asking for its
 * annual mileage one vehicle at a time. Each accepted mileage is stored on its vehicle in memory.
 * After the last one, a background task sends every vehicle through DataContext.updateVehicleData.
 * On success the data is saved and the user moves on to MainActivity; with no vehicles to
 * complete, that happens at once.
 */
package com.sytavel.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sytavel.R;
import com.sytavel.models.Vehicle;
import com.sytavel.ui.home.MainActivity;
import com.sytavel.webservice.DataContext;

import java.util.ArrayList;

public class MissingDataActivity
	extends BaseActivity
	implements OdometerDialogFragment.OdometerDialogListener
{

	/**
	 * Loaded once and kept for the activity's life, so mileages typed for earlier vehicles survive
	 * later resumes.
	 */
	private ArrayList<Vehicle> vehicles;
	private int currentVehicleIndex;
	private EditText editAnnualMileage;
	private TextView textPrompt;
	/**
	 * Non-null while the upload runs, which makes save ignore further taps.
	 */
	private SaveTask saveTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_missing_data);

		View progressView = findViewById(R.id.save_status);
		setProgressView(progressView);

		editAnnualMileage = (EditText) findViewById(R.id.editTextAnnualMileage);
		textPrompt = (TextView) findViewById(R.id.textViewPrompt);

		currentVehicleIndex = 0;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (vehicles == null)
			vehicles = DataContext.getVehiclesMissingData();
		if (vehicles.isEmpty()) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}
		// After the last vehicle the index equals the list size while the upload runs; a resume
		// then wraps it back to 0 so the get below stays in range.
		if (currentVehicleIndex >= vehicles.size())
			currentVehicleIndex = 0;

		editAnnualMileage.setText("");
		textPrompt.setText(
			Html.fromHtml(
				String.format(
					"Merci de bien vouloir compl\ufffdter les informations ci-dessous pour votre v\ufffdhicule immatricul\ufffd %s.",
					"<b>" + vehicles.get(currentVehicleIndex).licence + "</b>")
			)
		);
	}

	public void pickOdometer(View view)
	{
		OdometerDialogFragment dlgFragment = new OdometerDialogFragment();
		// An empty or non-numeric field gives -1. Anything under 1000 is raised to 1000 so the
		// dialog starts at its minimum of 1 thousand.
		int km = getOdometer();
		if (km < 1000)
			km = 1000;
		dlgFragment.setOdometer(km);
		dlgFragment.show(getSupportFragmentManager(), "OdometerDialogFragment");
	}

	private int getOdometer()
	{
		try {
			// Anything Integer.parseInt rejects returns -1, which save treats as invalid.
			return Integer.parseInt(editAnnualMileage.getText().toString());
		}
		catch (Exception e) {
			return -1;
		}
	}

	public void showWarning2(View view)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this)
			.setTitle("Mon kilom\ufffdtrage annuel")
			.setMessage("Le kilom\ufffdtrage annuel est important pour recevoir les alertes au bon moment.")
			.setCancelable(true)
			.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	public void save(View view)
	{
		if (saveTask != null)
			return;
		editAnnualMileage.setError(null);

		boolean cancel = false;
		View focusView = null;
		// Values below 1000 are rejected, including the -1 returned for unparsable text.
		if (getOdometer() < 1000) {
			editAnnualMileage.setError("Kilom\ufffdtrage annuel invalide");
			focusView = editAnnualMileage;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
			return;
		}
		else {
			vehicles.get(currentVehicleIndex).annualMileage = getOdometer();
			currentVehicleIndex += 1;
			if (currentVehicleIndex < vehicles.size()) {
				Toast.makeText(getApplicationContext(), "Merci de saisir les informations pour le v\ufffdhicule suivant.", Toast.LENGTH_LONG).show();
				// onResume is called directly to clear the field and show the next vehicle's
				// licence.
				onResume();
			}
			else {
				showProgress(true);
				saveTask = new SaveTask();
				saveTask.execute();
			}
		}
	}

	public class SaveTask
		extends AsyncTask<Void, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Stops at the first vehicle the update fails for; the vehicles after it are not sent.
			for (int i = 0; i < vehicles.size(); i++) {
				if (!DataContext.updateVehicleData(vehicles.get(i))) {
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			saveTask = null;
			if (success) {
				Toast.makeText(getApplicationContext(), "Donn\ufffdes mises \ufffd jour, merci.", Toast.LENGTH_LONG).show();
				// Saved locally only after every vehicle was accepted.
				DataContext.save();
				startActivity(new Intent(MissingDataActivity.this, MainActivity.class));
				finish();
			}
			else {
				Toast.makeText(getApplicationContext(), "Impossible d'envoyer les donn\ufffdes. Merci d'essayer \ufffd nouveau.", Toast.LENGTH_LONG).show();
				// Back on the last vehicle, so saving again sends them all once more.
				currentVehicleIndex = vehicles.size() - 1;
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

	@Override
	public void onOdometerSet(int value)
	{
		// The dialog works in thousands, so a pick of 12 becomes 12000.
		editAnnualMileage.setText("" + (value * 1000));
		editAnnualMileage.setError(null);
		editAnnualMileage.requestFocus();
	}
}
